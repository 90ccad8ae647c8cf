/*
 * Builds a Bouncy Castle buffered cipher for one encryption or decryption run. The engine comes
 * from the supplier, is wrapped in the mode chosen by mode, and is then buffered as padding and
 * mode require. getEncryptor and getDecryptor use the key and iv fields, while createEncryptor and
 * createDecryptor take them as arguments. The supplier is asked for an engine on each create call,
 * so no CipherOperation built here shares the buffered cipher of another.
 */
package SeldaLor;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A symmetric cipher of OpenPGP with its mode (1 CBC, 2 ECB, 3 OFB, 4 CFB), padding (1 none,
 * 2 PKCS7), key and IV; see PgpUtil.createCipher.
 */
public class SymmetricCipher {
	/**
	 * Called once in the constructor to read the block size, then again on every create call.
	 */
	private final java.util.function.Supplier<BlockCipher> engines;
	/**
	 * The block size in bits, e.g. 16 bytes gives 128. OFB and CFB use it as the feedback width,
	 * so they feed back a full block.
	 */
	private final int blockBits;
	/**
	 * Package-private, so code in this package sets it; CFB is the default.
	 */
	int mode = 4;
	int padding = 1;
	byte[] key;
	byte[] iv;

	SymmetricCipher(java.util.function.Supplier<BlockCipher> engines) {
		this.engines = engines;
		this.blockBits = engines.get().getBlockSize() * 8;
	}

	public int getBlockBits() {
		return blockBits;
	}

	public CipherOperation createEncryptor(byte[] key, byte[] iv) {
		return create(true, key, iv);
	}

	public CipherOperation createDecryptor(byte[] key, byte[] iv) {
		return create(false, key, iv);
	}

	public CipherOperation getEncryptor() {
		return create(true, key, iv);
	}

	public CipherOperation getDecryptor() {
		return create(false, key, iv);
	}

	private CipherOperation create(boolean encrypt, byte[] key, byte[] iv) {
		if (key == null) {
			throw new PgpException(508, "No key set for the symmetric cipher.");
		}
		BlockCipher engine = engines.get();
		BlockCipher moded;
		switch (mode) {
		case 1:
			moded = CBCBlockCipher.newInstance(engine);
			break;
		case 2:
			moded = engine;
			break;
		case 3:
			moded = new OFBBlockCipher(engine, blockBits);
			break;
		case 4:
			moded = CFBBlockCipher.newInstance(engine, blockBits);
			break;
		default:
			throw new PgpException(508, "Unsupported cipher mode: " + mode);
		}
		BufferedBlockCipher cipher;
		// Padding 2 is chosen whatever the mode. Any other padding value means none, and the mode
		// then picks the buffer.
		if (padding == 2) {
			cipher = new PaddedBufferedBlockCipher(moded);
		} else if (mode == 3 || mode == 4) {
			// The feedback modes work as stream ciphers, so the last block may be short.
			cipher = new StreamingBufferedCipher(moded);
		} else {
			cipher = new DefaultBufferedBlockCipher(moded);
		}
		try {
			// ECB (mode 2) takes no IV, so the key alone is passed; every other mode gets the key
			// together with the IV.
			cipher.init(encrypt, mode == 2 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
		} catch (IllegalArgumentException e) {
			// Keeps the library's message and cause but raises it as a PgpException with code 508.
			throw new PgpException(e, 508, "Invalid key or IV: " + e.getMessage());
		}
		return new CipherOperation(cipher);
	}

	/** A buffered cipher that passes bytes straight through a feedback mode. */
	private static final class StreamingBufferedCipher extends DefaultBufferedBlockCipher {
		StreamingBufferedCipher(BlockCipher cipher) {
			super(cipher);
			// partialBlockOkay is a protected field of the Bouncy Castle buffered cipher that lets
			// doFinal emit a short last block instead of rejecting it.
			partialBlockOkay = true;
		}
	}
}
