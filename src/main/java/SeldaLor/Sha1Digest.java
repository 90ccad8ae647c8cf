package SeldaLor;

/** HMAC-SHA1, or plain SHA-1 without a key. */
public class Sha1Digest extends DigestBase {
	public Sha1Digest(byte[] key) throws ODataDriverException {
		// "SHA1" is the algorithm name handed to DigestBase, together with the key.
		super("SHA1", key);
	}
}
