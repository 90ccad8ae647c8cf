package SeldaLor;

/**
 * HMAC (RFC 2104) over a digest engine; without a key it computes the plain digest.
 * Subclasses fix the algorithm and may supply the engine through createDigestEngine.
 */
public class DigestBase implements MacAlgorithm {
	private static final byte IPAD = 0x36;
	private static final byte OPAD = 0x5C;

	private final DigestEngine engine;
	private byte[] innerPad;
	private byte[] outerPad;

	/**
	 * The engine must exist before setKey, which needs its block length.
	 */
	public DigestBase(String algorithm, byte[] key) throws ODataDriverException {
		engine = createDigestEngine(algorithm);
		setKey(key);
	}

	protected DigestEngine createDigestEngine(String algorithm) throws ODataDriverException {
		return DigestFactory.getEngine(algorithm);
	}

	/** Sets the HMAC key; null turns the MAC into a plain digest. */
	public void setKey(byte[] key) {
		if (key == null) {
			innerPad = null;
			outerPad = null;
			return;
		}
		// Both pads are one block long, for example 64 bytes for SHA-256 and 128 for SHA-512.
		int blockLength = engine.getBlockLength();
		// Keys longer than a block are hashed first; shorter ones are padded with zeros.
		byte[] k = key.length > blockLength ? engine.digest(key) : key;
		innerPad = new byte[blockLength];
		outerPad = new byte[blockLength];
		for (int i = 0; i < blockLength; i++) {
			byte b = i < k.length ? k[i] : 0;
			innerPad[i] = (byte) (b ^ IPAD);
			outerPad[i] = (byte) (b ^ OPAD);
		}
	}

	@Override
	public int getMacLengthBits() {
		return engine.getDigestLength() * 8;
	}

	@Override
	public byte[] compute(byte[] data) {
		if (innerPad == null) {
			return engine.digest(data);
		}
		// This computes H((K xor opad) || H((K xor ipad) || data)), with each pad filling exactly
		// one block.
		engine.reset();
		engine.updateBlock(innerPad, 0, innerPad.length, null, 0);
		engine.update(data, 0, data.length);
		byte[] inner = engine.getHash();
		// getHash returned a copy, so inner survives this reset.
		engine.reset();
		engine.updateBlock(outerPad, 0, outerPad.length, null, 0);
		engine.update(inner, 0, inner.length);
		return engine.getHash();
	}
}
