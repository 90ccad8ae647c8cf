package SeldaLor;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER encodings (X.690). The content written so far can be wrapped in a tag and a
 * length; the wrapper is called applyTag, writeTag, wrap or wrapWithTag by the callers, and
 * finish wraps it as a SEQUENCE.
 */
public class DerWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void write(byte[] data) {
		out.write(data, 0, data.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	/** Writes one element: identifier octet, DER length, contents. */
	public void writeTlv(int tag, byte[] contents) {
		// The tag is written as a single identifier octet, so only one-octet tags are possible.
		out.write(tag);
		int len = contents.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			// Long form: 0x80 | count, then the length in as few big-endian octets as possible.
			int count = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				// write keeps only the low 8 bits, so each shift yields one octet. For example,
				// 300 is written as 0x82 0x01 0x2C.
				out.write(len >>> (8 * i));
			}
		}
		out.write(contents, 0, len);
	}

	/** Replaces the content written so far by one element with this tag around it. */
	public void wrapWithTag(int tag) {
		// This wraps everything written so far, so every member must be written before wrapping.
		byte[] contents = out.toByteArray();
		out.reset();
		writeTlv(tag, contents);
	}

	public void applyTag(int tag) {
		wrapWithTag(tag);
	}

	public void writeTag(int tag) {
		wrapWithTag(tag);
	}

	public void wrap(int tag) {
		wrapWithTag(tag);
	}

	/** Wraps the content written so far as a SEQUENCE (0x30). */
	public void finish() {
		wrapWithTag(0x30);
	}

	/**
	 * Order of the members of a DER SET OF (X.690 11.6): the encodings compared as unsigned octet
	 * strings, the shorter one padded at its end with zero octets.
	 */
	public static int compareEncodings(byte[] a, byte[] b) {
		// Because of the zero padding, an encoding and its zero-extended form compare equal.
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			int x = i < a.length ? a[i] & 0xFF : 0;
			int y = i < b.length ? b[i] & 0xFF : 0;
			if (x != y) {
				// Both octets are in 0..255, so the difference has the right sign and cannot
				// overflow.
				return x - y;
			}
		}
		return 0;
	}
}
