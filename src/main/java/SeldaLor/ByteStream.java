/*
 * Big-endian field codec: the no-argument constructor makes a writer that collects into a buffer,
 * the array constructor makes a reader that advances a position, and each instance serves one
 * side.
 */
package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Writes or reads big-endian fields over a byte array. */
public class ByteStream {
	private final ByteArrayOutputStream out;
	private final byte[] in;
	private int position;

	public ByteStream() {
		out = new ByteArrayOutputStream();
		in = null;
	}

	public ByteStream(byte[] data) {
		out = null;
		in = data;
	}

	public void writeByte(int b) {
		out.write(b);
	}

	/**
	 * Most significant byte first; write keeps the low 8 bits, so 0x01020304 gives 01 02 03 04.
	 */
	public void writeInt(int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public void writeBytes(byte[] data) {
		out.write(data, 0, data.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	public int readByte() {
		need(1);
		return in[position++];
	}

	public int readInt() {
		need(4);
		int v = (in[position] & 0xFF) << 24 | (in[position + 1] & 0xFF) << 16 | (in[position + 2] & 0xFF) << 8
				| (in[position + 3] & 0xFF);
		position += 4;
		return v;
	}

	public byte[] readBytes(int count) {
		need(count);
		byte[] r = Arrays.copyOfRange(in, position, position + count);
		position += count;
		return r;
	}

	private void need(int count) {
		// Rejects negative counts and reads past the end before any byte is taken, so the position
		// stays unchanged on failure.
		if (count < 0 || position + count > in.length) {
			throw new WrappedException("Unexpected end of data: " + count + " bytes needed at offset " + position + ".");
		}
	}
}
