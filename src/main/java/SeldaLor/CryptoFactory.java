package SeldaLor;

import java.util.Locale;

/** Creates MACs and digests by name. */
public class CryptoFactory {

	/** A MAC by name, such as "hmacsha256"; its key is set with initKey. */
	public static MacAlgorithm createMac(String name) throws ODataDriverException {
		String n = name.toLowerCase(Locale.ROOT);
		// A hash name must follow the prefix, so "hmac" alone is refused.
		if (!n.startsWith("hmac") || n.length() == 4) {
			throw new ODataDriverException("Unsupported MAC algorithm: " + name);
		}
		// For example, "hmacsha256" gives the digest name "sha256".
		return new DigestBase(n.substring(4), null);
	}

	public static void initKey(MacAlgorithm mac, byte[] key) {
		((DigestBase) mac).setKey(key);
	}

	public static DigestAlgorithm createDigest(String name) throws ODataDriverException {
		return new DigestAlgorithm(name);
	}

	/** The hash that the final update of the digest produced. */
	public static byte[] finish(DigestAlgorithm digest) {
		return digest.getHash();
	}
}
