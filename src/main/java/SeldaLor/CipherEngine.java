package SeldaLor;

import org.bouncycastle.crypto.SkippingStreamCipher;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The Salsa20 or ChaCha keystream (Bernstein's form: 8-byte nonce, 64-bit block counter), each
 * 64-byte block XORed into the data.
 */
public class CipherEngine {
	private SkippingStreamCipher cipher;

	/**
	 * @param key 16 or 32 bytes
	 * @param nonce 8 bytes
	 * @param counter the first 64-byte block
	 * @param rounds an even number of rounds, such as 20, 12 or 8
	 * @param variant 0 Salsa20, 1 ChaCha
	 */
	public void init(byte[] key, byte[] nonce, long counter, int rounds, int variant) throws ODataDriverException {
		if (variant != 0 && variant != 1) {
			throw new ODataDriverException("Unknown keystream variant: " + variant);
		}
		// counter * 64 is the byte offset to seek to, so the bound keeps it within a long. E.g.
		// counter 2 starts at byte 128.
		if (counter < 0 || counter > Long.MAX_VALUE / 64) {
			throw new ODataDriverException("Invalid block counter: " + counter);
		}
		try {
			SkippingStreamCipher c = variant == 0 ? new Salsa20Engine(rounds) : new ChaChaEngine(rounds);
			// The engine rejects a wrong key or nonce length with IllegalArgumentException, which
			// is turned into a driver exception below.
			c.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
			c.seekTo(counter * 64);
			// Assigned only after init and seek succeed, so a failed init leaves an earlier cipher
			// in place.
			cipher = c;
		} catch (IllegalArgumentException e) {
			throw new ODataDriverException(e.getMessage());
		}
	}

	/** XORs the next keystream bytes into data. */
	public void process(byte[] data) {
		if (cipher == null) {
			throw new WrappedException("The keystream is not initialized.");
		}
		// Works in place, and the position advances, so consecutive calls continue the same
		// keystream.
		cipher.processBytes(data, 0, data.length, data, 0);
	}
}
