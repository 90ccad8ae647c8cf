package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte string; text goes in and out as UTF-8. */
public class DataBuffer {
	/**
	 * Starts at 16 bytes and grows only through ensure.
	 */
	private byte[] data = new byte[16];
	private int length;

	public DataBuffer() {
	}

	public DataBuffer(byte[] bytes) {
		set(bytes);
	}

	public void set(byte[] bytes, int len) {
		// The length is reset before the append, so the array is reused. copyFrom with this buffer
		// itself copies in place.
		length = 0;
		append(bytes, len);
	}

	public void set(byte[] bytes) {
		set(bytes, bytes.length);
	}

	public void set(String text) {
		set(text.getBytes(StandardCharsets.UTF_8));
	}

	public void append(byte[] bytes, int len) {
		ensure(length + len);
		System.arraycopy(bytes, 0, data, length, len);
		length += len;
	}

	public void append(byte[] bytes) {
		append(bytes, bytes.length);
	}

	public void append(String text) {
		append(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Appends a number as decimal text. */
	public void append(int number) {
		append(Integer.toString(number));
	}

	public void appendByte(int b) {
		ensure(length + 1);
		data[length++] = (byte) b;
	}

	/** A copy of the content. */
	public byte[] getBytes() {
		return Arrays.copyOf(data, length);
	}

	/** A copy of the content from offset to the end. */
	public byte[] getBytesFrom(int offset) {
		return Arrays.copyOfRange(data, offset, length);
	}

	public int length() {
		return length;
	}

	/** Cuts the content to len bytes, or extends it with zeros. */
	public void setLength(int len) {
		ensure(len);
		if (len > length) {
			// Bytes past length may still hold old content, so an extension zeroes them.
			Arrays.fill(data, length, len, (byte) 0);
		}
		length = len;
	}

	public void clear() {
		length = 0;
	}

	public String asString() {
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	/** Whether the content equals the first len bytes of other. */
	public boolean contentEquals(byte[] other, int len) {
		// Only the first length bytes of the array count, never its spare capacity. other must
		// hold at least len bytes.
		return len == length && Arrays.equals(data, 0, length, other, 0, len);
	}

	/** Whether the content equals other. */
	public boolean matches(byte[] other) {
		return other != null && contentEquals(other, other.length);
	}

	public void copyFrom(DataBuffer other) {
		set(other.data, other.length);
	}

	private void ensure(int capacity) {
		if (capacity > data.length) {
			// The capacity at least doubles, which keeps repeated appends cheap overall. A larger
			// need is met exactly: at 16, a need of 20 gives 32 and a need of 40 gives 40.
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	@Override
	public String toString() {
		return asString();
	}
}
