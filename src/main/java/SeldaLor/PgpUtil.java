/*
 * Static OpenPGP helpers that turn RFC 4880 algorithm ids into working objects and text.
 * createDigest wraps a JCA MessageDigest in Digest, and updateDigest and finishDigest feed and
 * finish it. createCipher, getKeySize and the set methods configure a SymmetricCipher. The
 * remaining helpers encode passphrases, random bytes, checksums and hex, and map ids and error
 * codes to names and messages.
 */
package SeldaLor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** OpenPGP helpers (RFC 4880): algorithm ids, digests, ciphers, checksums and messages. */
public class PgpUtil {
	/**
	 * One shared generator serves every randomBytes call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	// ---- digests (RFC 4880 9.4)

	public static Digest createDigest(int algorithm) {
		String name;
		// Ids missing from this list, such as 4 to 7, reach the default and throw error 109.
		switch (algorithm) {
		case 1: name = "MD5"; break;
		case 2: name = "SHA-1"; break;
		case 3: name = "RIPEMD160"; break;
		case 8: name = "SHA-256"; break;
		case 9: name = "SHA-384"; break;
		case 10: name = "SHA-512"; break;
		case 11: name = "SHA-224"; break;
		default: throw new PgpException(109, "Unsupported hash algorithm: " + algorithm);
		}
		try {
			// Only id 3 asks the Bouncy Castle provider for RIPEMD160 by name; the others use
			// whichever installed provider the JCA picks.
			return new Digest(algorithm == 3 ? MessageDigest.getInstance(name, new BouncyCastleProvider())
					: MessageDigest.getInstance(name));
		} catch (NoSuchAlgorithmException e) {
			throw new PgpException(e, 109, "Unsupported hash algorithm: " + name);
		}
	}

	public static void updateDigest(Digest digest, byte[] data, int len) {
		// Only the first len bytes of data are hashed.
		digest.digest.update(data, 0, len);
	}

	/** Finishes the hash and appends it to out. */
	public static void finishDigest(Digest digest, DataBuffer out) {
		// MessageDigest.digest also resets the hash, so the same Digest can begin a new one
		// afterwards.
		out.append(digest.digest.digest());
	}

	/** Appends the sum of the bytes modulo 65536, as two octets (RFC 4880 5.5.3). */
	public static void computeChecksum(byte[] data, int len, DataBuffer out) {
		// The sum is kept in an int and is never masked; the two appendByte calls write its high
		// octet and then its low one. For data 1, 2, 3 the sum is 6, written as 0 then 6.
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += data[i] & 0xFF;
		}
		out.appendByte(sum >>> 8);
		out.appendByte(sum);
	}

	// ---- symmetric ciphers (RFC 4880 9.2)

	public static SymmetricCipher createCipher(int algorithm) {
		// Each case passes SymmetricCipher a factory rather than an engine. AES ids 7 to 9 share
		// one engine, and so do Camellia ids 11 to 13, so the variant comes only from the key
		// length that getKeySize gives.
		switch (algorithm) {
		case 1: return new SymmetricCipher(IDEAEngine::new);
		case 2: return new SymmetricCipher(DESedeEngine::new);
		case 3: return new SymmetricCipher(CAST5Engine::new);
		case 4: return new SymmetricCipher(BlowfishEngine::new);
		case 7: case 8: case 9: return new SymmetricCipher(() -> (BlockCipher) AESEngine.newInstance());
		case 10: return new SymmetricCipher(TwofishEngine::new);
		case 11: case 12: case 13: return new SymmetricCipher(CamelliaEngine::new);
		default: throw new PgpException(109, "Unsupported symmetric algorithm: " + getSymmetricAlgorithmName(algorithm));
		}
	}

	/** Key size in bytes of a symmetric algorithm. */
	public static int getKeySize(int algorithm) {
		// The ids here must match those in createCipher; for example, 8 (AES-192) gives 24.
		switch (algorithm) {
		case 1: case 3: case 4: case 7: case 11: return 16;
		case 2: case 8: case 12: return 24;
		case 9: case 10: case 13: return 32;
		default: throw new PgpException(109, "Unsupported symmetric algorithm: " + getSymmetricAlgorithmName(algorithm));
		}
	}

	/** 1 CBC, 2 ECB, 3 OFB, 4 CFB. */
	public static void setMode(SymmetricCipher cipher, int mode) {
		// The mode code is stored as given, with no range check.
		cipher.mode = mode;
	}

	/** 1 none, 2 PKCS7. */
	public static void setPadding(SymmetricCipher cipher, int padding) {
		cipher.padding = padding;
	}

	public static void setKey(SymmetricCipher cipher, byte[] key, int len) {
		// Arrays.copyOf cuts the key to len bytes, or pads it with zero bytes when len is longer.
		cipher.key = java.util.Arrays.copyOf(key, len);
	}

	public static void setIv(SymmetricCipher cipher, byte[] iv, int len) {
		cipher.iv = java.util.Arrays.copyOf(iv, len);
	}

	public static int getBlockBits(SymmetricCipher cipher) {
		return cipher.getBlockBits();
	}

	// ---- helpers

	public static void encodePassphrase(DataBuffer out, String passphrase) {
		// A null passphrase adds no bytes, so null and "" encode alike.
		out.append(passphrase == null ? new byte[0] : passphrase.getBytes(StandardCharsets.UTF_8));
	}

	public static void randomBytes(DataBuffer out, int count) {
		byte[] b = new byte[count];
		RANDOM.nextBytes(b);
		out.append(b);
	}

	/** The magnitude of a non-negative integer without a sign octet. */
	public static byte[] toUnsignedBytes(BigInteger value) {
		// toByteArray adds a sign octet when the top bit is set: 255 gives {0x00, 0xFF}, which
		// becomes {0xFF}. Zero stays {0} because its length is 1.
		byte[] b = value.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			return java.util.Arrays.copyOfRange(b, 1, b.length);
		}
		return b;
	}

	public static void appendHex(byte[] data, int len, DataBuffer out) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// Masking after the shift removes the byte's sign extension: -1 (0xFF) gives "ff",
			// which is later upper-cased to "FF".
			sb.append(Character.forDigit((data[i] >>> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
		}
		out.append(sb.toString().toUpperCase());
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	// ---- messages

	public static String getErrorMessage(int code) {
		// Code 110 is the one PgpPacket's reader uses for bad input. Any code not listed gets a
		// generic text that carries its number.
		switch (code) {
		case 108: return "Unsupported key packet version.";
		case 109: return "Unsupported algorithm.";
		case 110: return "Invalid or truncated packet.";
		case 113: return "The secret key packet has no secret key data.";
		case 122: return "The passphrase is missing or incorrect.";
		case 123: return "Failed to encrypt the secret key: {0}";
		case 508: return "Internal error.";
		default: return "OpenPGP error " + code + ".";
		}
	}

	public static String formatErrorMessage(int code, String detail) {
		// Only a message holding {0}, such as 123's, takes the detail; a null detail just removes
		// the placeholder.
		return getErrorMessage(code).replace("{0}", detail == null ? "" : detail);
	}

	public static String getPublicKeyAlgorithmName(int algorithm) {
		switch (algorithm) {
		case 1: return "RSA";
		case 2: return "RSA (encrypt only)";
		case 3: return "RSA (sign only)";
		case 16: return "ElGamal";
		case 17: return "DSA";
		case 18: return "ECDH";
		case 19: return "ECDSA";
		case 22: return "EdDSA";
		default: return "Unknown (" + algorithm + ")";
		}
	}

	/**
	 * createCipher and getKeySize use these names in their errors. Id 0 has a name here, yet
	 * neither of them accepts it.
	 */
	public static String getSymmetricAlgorithmName(int algorithm) {
		switch (algorithm) {
		case 0: return "Plaintext";
		case 1: return "IDEA";
		case 2: return "TripleDES";
		case 3: return "CAST5";
		case 4: return "Blowfish";
		case 7: return "AES-128";
		case 8: return "AES-192";
		case 9: return "AES-256";
		case 10: return "Twofish";
		case 11: return "Camellia-128";
		case 12: return "Camellia-192";
		case 13: return "Camellia-256";
		default: return "Unknown (" + algorithm + ")";
		}
	}
}
