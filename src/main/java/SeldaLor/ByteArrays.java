/*
 * Byte array helpers: a copy that passes null through, reversal in place, and extraction of a
 * range.
 */
package SeldaLor;

import java.util.Arrays;

/** Small byte array helpers. */
public class ByteArrays {
	public static byte[] copyOf(byte[] data) {
		return data == null ? null : data.clone();
	}

	/** Reverses data in place. */
	public static void reverse(byte[] data) {
		// Swaps bytes from both ends inward; an odd length leaves the middle byte in place.
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
	}

	public static byte[] subArray(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
