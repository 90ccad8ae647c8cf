package SeldaLor;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;

/** One encryption or decryption, set up with its key and IV. */
public class CipherOperation {
	private final BufferedBlockCipher cipher;

	CipherOperation(BufferedBlockCipher cipher) {
		this.cipher = cipher;
	}

	/** Runs the whole input through the cipher and finishes it. */
	public byte[] process(byte[] data, int offset, int length) {
		// getOutputSize can exceed the real output once padding is removed, so the result is
		// trimmed to the bytes written.
		byte[] out = new byte[cipher.getOutputSize(length)];
		try {
			int n = cipher.processBytes(data, offset, length, out, 0);
			n += cipher.doFinal(out, n);
			return n == out.length ? out : java.util.Arrays.copyOf(out, n);
		} catch (InvalidCipherTextException | RuntimeException e) {
			// Every failure, bad padding included, gets code 122 and this message.
			throw new PgpException(e, 122, "Decryption failed: " + e.getMessage());
		}
	}
}
