package SeldaLor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The ChaCha20 keystream of RFC 8439 (12-byte nonce, 32-bit block counter), XORed into the data. */
public class KeyStream {
	private Cipher cipher;

	public void init(byte[] nonce, byte[] key, long counter) {
		// Counters run from 0 to 2^32 - 1; the int cast below keeps the same 32 bits.
		if (counter < 0 || counter > 0xFFFFFFFFL) {
			throw new WrappedException("The ChaCha20 block counter must fit in 32 bits: " + counter);
		}
		try {
			Cipher c = Cipher.getInstance("ChaCha20");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, (int) counter));
			// Assigned only after init succeeds, so a failed init leaves the previous keystream in
			// place.
			cipher = c;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new WrappedException(e);
		}
	}

	/** XORs the next keystream bytes into data. */
	public void process(byte[] data) {
		if (cipher == null) {
			throw new WrappedException("The keystream is not initialized.");
		}
		try {
			// Works in place, and the keystream carries on from where the last call stopped; XOR
			// makes encrypting and decrypting the same step.
			cipher.update(data, 0, data.length, data, 0);
		} catch (GeneralSecurityException e) {
			throw new WrappedException(e);
		}
	}
}
