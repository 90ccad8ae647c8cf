package SeldaLor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * An incremental message digest in the block-transform style: updateBlock feeds data and copies it
 * through, update feeds the final part and finishes the hash, which CryptoFactory.finish returns.
 */
public class DigestAlgorithm {
	private final MessageDigest digest;
	private final int blockLength;
	private byte[] hash;

	public DigestAlgorithm(String algorithm) throws ODataDriverException {
		String name = jdkName(algorithm);
		try {
			// Unknown names surface as ODataDriverException, not NoSuchAlgorithmException.
			digest = MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new ODataDriverException("Unsupported digest algorithm: " + algorithm);
		}
		// MD5, SHA-1, SHA-224 and SHA-256 work on 64-byte blocks, SHA-384 and SHA-512 on 128.
		blockLength = name.equals("SHA-384") || name.equals("SHA-512") ? 128 : 64;
	}

	/** Maps names such as "sha1", "SHA-1" or "SHA512" to the JDK's "SHA-1" and "SHA-512". */
	static String jdkName(String algorithm) {
		// Locale.ROOT keeps case mapping independent of the default locale. Hyphens are dropped
		// before one is put back.
		String n = algorithm.toUpperCase(Locale.ROOT).replace("-", "");
		// Only SHA names get a hyphen: "sha-256" becomes "SHA256" and then "SHA-256", while "md5"
		// stays "MD5".
		if (n.startsWith("SHA") && n.length() > 3) {
			return "SHA-" + n.substring(3);
		}
		return n;
	}

	public void reset() {
		digest.reset();
		hash = null;
	}

	/** Feeds len bytes and copies them to out (when out is given and is not the input itself). */
	public int updateBlock(byte[] in, int offset, int len, byte[] out, int outOffset) {
		digest.update(in, offset, len);
		// The copy is skipped when source and target are the same region. System.arraycopy also
		// handles overlapping regions.
		if (out != null && (out != in || outOffset != offset)) {
			System.arraycopy(in, offset, out, outOffset, len);
		}
		return len;
	}

	/** Feeds the last len bytes and finishes the hash; returns a copy of the bytes fed. */
	public byte[] update(byte[] in, int offset, int len) {
		digest.update(in, offset, len);
		// digest() also resets the MessageDigest, so the next update starts a new hash.
		hash = digest.digest();
		return Arrays.copyOfRange(in, offset, offset + len);
	}

	/** The finished hash; update must have been called since the last reset. */
	public byte[] getHash() {
		if (hash == null) {
			throw new WrappedException("The hash has not been finished.");
		}
		// A clone is returned, so callers cannot change the stored hash.
		return hash.clone();
	}

	/** Hashes data in one call, independent of any hash in progress. */
	public byte[] digest(byte[] data) {
		digest.reset();
		return digest.digest(data);
	}

	public int getDigestLength() {
		return digest.getDigestLength();
	}

	public int getBlockLength() {
		return blockLength;
	}
}
