package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Runs data through a block function block by block, in the manner of a decrypting block
 * transform. Subclasses key their function and implement processBlock, which transforms the
 * current block in place (a block decryption, or the XOR of a keystream block).
 *
 * Constructor: the IV, the input and output block sizes (equal), the cipher mode (1 CBC, 2 ECB,
 * 3 OFB, 4 CFB), the padding mode (1 None, 2 PKCS7, 3 Zeros, 4 ANSI X9.23, 5 ISO 10126) and the
 * feedback size in bytes, which OFB and CFB need to equal the block size.
 *
 * The flags the subclasses set, several of them under two names:
 * initialized: the block function is keyed (padded and chained ciphers key themselves in their
 * constructor); readable / active: a short last block is allowed and cut to length, as a keystream
 * allows; writable / ready: the transform may be used again after transformFinal, from the IV;
 * padded: the padding of the last block is removed; complete / chained: the cipher mode chains the
 * blocks, otherwise every block is processed on its own.
 */
public abstract class CipherStreamBase {
	protected boolean initialized;
	protected boolean readable;
	protected boolean writable;
	protected boolean active;
	protected boolean ready;
	protected boolean padded;
	protected boolean complete;
	protected boolean chained;

	/** Cipher mode: 1 CBC, 2 ECB, 3 OFB, 4 CFB. */
	protected int mode;
	/** Padding mode: 1 None, 2 PKCS7, 3 Zeros, 4 ANSI X9.23, 5 ISO 10126. */
	protected int padding;

	/** The block processBlock works on. */
	protected byte[] block;
	/** The same array as block. */
	protected byte[] buffer;
	/** The same array as block. */
	protected byte[] blockBuffer;

	private final int blockSize;
	private final byte[] iv;
	private byte[] feedback;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private boolean finished;

	protected CipherStreamBase(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding,
			int feedbackSize) {
		if (inputBlockSize <= 0 || inputBlockSize != outputBlockSize) {
			throw new WrappedException("Input and output block sizes must be equal and positive.");
		}
		if (mode < 1 || mode > 4) {
			throw new WrappedException("Unsupported cipher mode: " + mode);
		}
		if (padding < 1 || padding > 5) {
			throw new WrappedException("Unsupported padding mode: " + padding);
		}
		// OFB and CFB feed back one whole block at a time only.
		if ((mode == 3 || mode == 4) && feedbackSize != inputBlockSize) {
			throw new WrappedException("OFB and CFB need a feedback size of one block.");
		}
		// ECB needs no IV; every chaining mode needs at least one block of it.
		if (mode != 2 && (iv == null || iv.length < inputBlockSize)) {
			throw new WrappedException("The IV must hold at least one block.");
		}
		this.blockSize = inputBlockSize;
		this.mode = mode;
		this.padding = padding;
		// The IV is cut to one block; extra bytes are ignored. E.g. a 24-byte IV with 16-byte
		// blocks uses the first 16.
		this.iv = iv == null ? null : Arrays.copyOf(iv, inputBlockSize);
		// A separate copy, so chaining never changes iv, from which a reusable stream restarts.
		this.feedback = this.iv == null ? null : this.iv.clone();
		block = new byte[inputBlockSize];
		// All three names alias one array, so a write through any of them is what processBlock
		// sees.
		buffer = block;
		blockBuffer = block;
	}

	/** Transforms block in place. */
	protected abstract void processBlock() throws Exception;

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Transforms the whole blocks of the input; the rest is kept for the next call. With padding,
	 * the last whole block is also kept, since only transformFinal may remove its padding.
	 */
	public byte[] transform(byte[] data, int offset, int length) {
		checkUsable();
		pending.write(data, offset, length);
		byte[] all = pending.toByteArray();
		int blocks = all.length / blockSize;
		// The last whole block is held back only when nothing follows it. E.g. with 16-byte
		// blocks, 32 pending bytes give one block now; 33 give two, and 1 byte waits.
		if (removesPadding() && blocks > 0 && all.length % blockSize == 0) {
			blocks--;
		}
		byte[] out = run(all, blocks * blockSize);
		pending.reset();
		// The untransformed rest stays pending for the next call.
		pending.write(all, blocks * blockSize, all.length - blocks * blockSize);
		return out;
	}

	/** Transforms what is left with the final input and removes the padding. */
	public byte[] transformFinal(byte[] data, int offset, int length) {
		checkUsable();
		pending.write(data, offset, length);
		byte[] all = pending.toByteArray();
		pending.reset();
		boolean shortAllowed = readable || active;
		// Unless a short last block is allowed, the total length must be a multiple of the block
		// size.
		if (all.length % blockSize != 0 && !shortAllowed) {
			throw new WrappedException("Length of the data to decrypt is invalid.");
		}
		int whole = all.length - all.length % blockSize;
		byte[] out = run(all, whole);
		if (whole < all.length) {
			// The short tail is zero-filled to one block, run, and cut back. E.g. 5 tail bytes of
			// a 16-byte block give 5 output bytes.
			byte[] last = Arrays.copyOf(Arrays.copyOfRange(all, whole, all.length), blockSize);
			byte[] plain = run(last, blockSize);
			out = concat(out, Arrays.copyOf(plain, all.length - whole));
		}
		if (removesPadding()) {
			out = unpad(out);
		}
		// A reusable stream restarts its chain from the IV; any other refuses all later calls.
		if (writable || ready) {
			feedback = iv == null ? null : iv.clone();
		} else {
			finished = true;
		}
		return out;
	}

	private void checkUsable() {
		// Any one of these flags counts as keyed.
		if (!(initialized || padded || complete || chained)) {
			throw new WrappedException("The cipher stream is not initialized.");
		}
		if (finished) {
			throw new WrappedException("The cipher stream is finished.");
		}
	}

	private boolean removesPadding() {
		return padded && padding != 1;
	}

	private byte[] run(byte[] data, int length) {
		byte[] out = new byte[length];
		// Without complete or chained every block is processed on its own, as in ECB, whatever
		// mode holds.
		int chainMode = (complete || chained) ? mode : 2;
		try {
			for (int p = 0; p < length; p += blockSize) {
				byte[] input = Arrays.copyOfRange(data, p, p + blockSize);
				switch (chainMode) {
				case 1: // CBC: P = D(C) ^ previous C
					System.arraycopy(input, 0, block, 0, blockSize);
					processBlock();
					xor(block, feedback, out, p);
					// The next block chains on this ciphertext block, not on the output.
					feedback = input;
					break;
				case 3: // OFB: the keystream is the function applied to the previous keystream block
					System.arraycopy(feedback, 0, block, 0, blockSize);
					processBlock();
					// Cloned because block is overwritten by the next processBlock.
					feedback = block.clone();
					xor(input, block, out, p);
					break;
				case 4: // CFB: the keystream is the function applied to the previous ciphertext
					System.arraycopy(feedback, 0, block, 0, blockSize);
					processBlock();
					xor(input, block, out, p);
					feedback = input;
					break;
				default: // ECB
					System.arraycopy(input, 0, block, 0, blockSize);
					processBlock();
					System.arraycopy(block, 0, out, p, blockSize);
				}
			}
		} catch (WrappedException e) {
			throw e;
		} catch (Exception e) {
			throw new WrappedException(e);
		}
		return out;
	}

	private void xor(byte[] a, byte[] b, byte[] out, int offset) {
		for (int i = 0; i < blockSize; i++) {
			out[offset + i] = (byte) (a[i] ^ b[i]);
		}
	}

	private byte[] unpad(byte[] data) {
		// Empty output has no byte to read a padding length from.
		if (data.length == 0) {
			throw new WrappedException("Padding is invalid and cannot be removed.");
		}
		if (padding == 3) {
			int n = data.length;
			// Every trailing zero is removed, so data that itself ends in zero bytes comes back
			// shorter.
			while (n > 0 && data[n - 1] == 0) {
				n--;
			}
			return Arrays.copyOf(data, n);
		}
		// The last byte is the padding length, 1 to the block size. E.g. a block ending 04 04 04
		// 04 loses four bytes under PKCS7.
		int count = data[data.length - 1] & 0xFF;
		if (count == 0 || count > blockSize || count > data.length) {
			throw new WrappedException("Padding is invalid and cannot be removed.");
		}
		// The count byte itself is not checked again; ISO 10126 checks the count only.
		for (int i = data.length - count; i < data.length - 1; i++) {
			// PKCS7 repeats the count; ANSI X9.23 fills with zeros; ISO 10126 with random bytes.
			if ((padding == 2 && (data[i] & 0xFF) != count) || (padding == 4 && data[i] != 0)) {
				throw new WrappedException("Padding is invalid and cannot be removed.");
			}
		}
		return Arrays.copyOf(data, data.length - count);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
