/*
 * Binds DigestBase to the "SHA512" algorithm name and passes an optional seed key straight
 * through.
 */
package SeldaLor;

/**
 * A SHA-512 digest.
 */

public class Sha512Digest extends DigestBase {

	public Sha512Digest() throws ODataDriverException {
		// Delegates with a null seed key.
		this(null);
	}

	public Sha512Digest(byte[] seedKey) throws ODataDriverException {
		super("SHA512", seedKey);
	}
}
