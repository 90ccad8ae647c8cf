package SeldaLor;

import java.util.Arrays;

/**
 * An OpenPGP packet (RFC 4880 4.2): its tag and body, with readers and writers for the body's
 * fields. The body is decoded into the fields on demand and encoded again after a change.
 */
public class PgpPacket {
	private int tag;
	private byte[] input = new byte[0];
	private int inputLength;
	private int position;
	private byte[] body;
	/**
	 * A new packet starts decoded with no body, so it is built from its fields and encoded on
	 * first use.
	 */
	private boolean decoded = true;

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	// ---- reading

	public void setInput(byte[] data, int len) {
		input = data;
		inputLength = len;
		position = 0;
	}

	public int getReadPosition() {
		return position;
	}

	/** An unsigned big-endian number of count octets. */
	protected int readInt(int count) {
		need(count);
		int v = 0;
		for (int i = 0; i < count; i++) {
			// The mask keeps each octet unsigned; the octets 0x01 0x00 read as 256.
			v = (v << 8) | (input[position++] & 0xFF);
		}
		return v;
	}

	/** Appends count octets to out; -1 reads the rest. */
	protected void readBytes(DataBuffer out, int count) {
		if (count < 0) {
			// -1 becomes the number of octets left in the input.
			count = inputLength - position;
		}
		need(count);
		out.append(Arrays.copyOfRange(input, position, position + count));
		position += count;
	}

	/** Appends the value of a multiprecision integer (RFC 4880 3.2) to out. */
	public void readMpi(DataBuffer out) {
		readMpiData(out, true);
	}

	/**
	 * Appends the octets of a multiprecision integer to out. With validate, the bit count must
	 * match the value; without, the octets may be ciphertext.
	 */
	public void readMpiData(DataBuffer out, boolean validate) {
		int bits = readInt(2);
		// The bit count rounds up to whole octets: 9 bits take 2 octets, 0 bits take none.
		int count = (bits + 7) / 8;
		need(count);
		if (validate && count > 0) {
			// top is the bit length of the first octet. With 2 octets and a first octet of 0x01
			// the value has 8 + 1 = 9 bits, so a declared count of 10 is rejected.
			int top = 32 - Integer.numberOfLeadingZeros(input[position] & 0xFF);
			if (8 * (count - 1) + top != bits) {
				throw new PgpException(110, "Invalid MPI: " + bits + " bits declared.");
			}
		}
		out.append(Arrays.copyOfRange(input, position, position + count));
		position += count;
	}

	protected void readS2k(S2k s2k) {
		s2k.type = readInt(1);
		s2k.hashAlgorithm = readInt(1);
		if (s2k.type == 1 || s2k.type == 3) {
			DataBuffer salt = new DataBuffer();
			readBytes(salt, 8);
			s2k.salt = salt.getBytes();
		} else if (s2k.type != 0) {
			// Only S2K types 0, 1 and 3 are read; types 1 and 3 carry an 8-octet salt, and only
			// type 3 has a coded count.
			throw new PgpException(109, "Unsupported S2K type: " + s2k.type);
		}
		if (s2k.type == 3) {
			s2k.codedCount = readInt(1);
		}
	}

	private void need(int count) {
		if (count < 0 || position + count > inputLength) {
			throw new PgpException(110, PgpUtil.getErrorMessage(110));
		}
	}

	// ---- writing

	/** Writes value as a number of count octets. */
	protected void writeInt(DataBuffer out, int value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			// Big-endian, most significant octet first; value 258 with count 2 writes 0x01 0x02.
			out.appendByte(value >>> (8 * i));
		}
	}

	/** Writes the two-octet bit count of a multiprecision integer. */
	protected void writeMpiLength(DataBuffer out, byte[] value, int len) {
		int start = 0;
		while (start < len && value[start] == 0) {
			start++;
		}
		// The bit count starts at the first non-zero octet: 0x00 0x01 0x00 gives 8 * 1 + 1 = 9,
		// and all zeros give 0.
		int bits = start == len ? 0 : 8 * (len - start - 1) + 32 - Integer.numberOfLeadingZeros(value[start] & 0xFF);
		writeInt(out, bits, 2);
	}

	/** Writes a multiprecision integer: the bit count, then the octets without leading zeros. */
	protected void writeMpi(DataBuffer out, byte[] value, int len) {
		writeMpiLength(out, value, len);
		int start = 0;
		while (start < len && value[start] == 0) {
			start++;
		}
		// Skips the same leading zeros as writeMpiLength, so the octets written agree with the bit
		// count.
		out.append(Arrays.copyOfRange(value, start, len));
	}

	protected void writeS2k(DataBuffer out, S2k s2k) {
		writeInt(out, s2k.type, 1);
		writeInt(out, s2k.hashAlgorithm, 1);
		if (s2k.type != 0) {
			// Every non-zero type writes the salt, which matches what readS2k reads back for types
			// 1 and 3.
			out.append(s2k.salt);
		}
		if (s2k.type == 3) {
			writeInt(out, s2k.codedCount, 1);
		}
	}

	// ---- body

	/** Writes the fields of the body. */
	protected void encodeBody(DataBuffer out) throws PgpException {
		if (body != null) {
			out.append(body);
		}
	}

	/** Reads the fields of the body from the input. */
	protected void decodeBody() throws PgpException {
	}

	protected void ensureDecoded() {
		if (!decoded) {
			// Set before decodeBody runs, so a decode that throws is not tried again on the next
			// call.
			decoded = true;
			setInput(body, body.length);
			decodeBody();
			// decodeBody must consume the whole body; any octets left over are an error.
			if (position != inputLength) {
				throw new PgpException(110, "Unexpected data at the end of the packet body.");
			}
		}
	}

	protected void ensureEncoded() {
		if (body == null) {
			DataBuffer out = new DataBuffer();
			encodeBody(out);
			body = out.getBytes();
		}
	}

	/** The fields changed, so the body must be encoded again. */
	protected void markModified() {
		// Only a decoded packet drops its body; an undecoded one keeps the octets it was read
		// from.
		if (decoded) {
			body = null;
		}
	}

	public int getEncodedLength() {
		ensureEncoded();
		return body.length;
	}

	/** The packet in the new format: tag octet, length, body. */
	public byte[] toBytes() {
		ensureEncoded();
		DataBuffer out = new DataBuffer();
		// 0xC0 sets the packet bit and the new-format bit; the tag goes in the low six bits.
		out.appendByte(0xC0 | tag);
		int len = body.length;
		// Lengths up to 191 take one octet, lengths up to 8383 take two, and longer ones take 0xFF
		// followed by four octets.
		if (len < 192) {
			out.appendByte(len);
		} else if (len < 8384) {
			// Two-octet form: 1000 - 192 = 808 is written as 0xC3 (3 + 192) and then 0x28 (808 &
			// 0xFF = 40).
			out.appendByte(((len - 192) >>> 8) + 192);
			out.appendByte(len - 192);
		} else {
			out.appendByte(0xFF);
			writeInt(out, len, 4);
		}
		out.append(body);
		return out.getBytes();
	}

	/** Reads a packet of this packet's tag, in the old or the new format, and decodes its body. */
	public void fromBytes(byte[] data) {
		try {
			readPacket(data);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PgpException(110, PgpUtil.getErrorMessage(110));
		}
	}

	private void readPacket(byte[] data) {
		// The top bit marks a packet header, and fewer than 2 octets can't hold both a tag and a
		// length.
		if (data.length < 2 || (data[0] & 0x80) == 0) {
			throw new PgpException(110, PgpUtil.getErrorMessage(110));
		}
		int first = data[0] & 0xFF;
		int found;
		int p = 1;
		long len;
		if ((first & 0x40) != 0) {
			// New format: the tag is in the low six bits and the length follows in one, two or
			// five octets.
			found = first & 0x3F;
			int l1 = data[p++] & 0xFF;
			if (l1 < 192) {
				len = l1;
			} else if (l1 < 224) {
				// 0xC3 0x28 gives ((195 - 192) << 8) + 40 + 192 = 1000, the inverse of toBytes.
				len = ((l1 - 192) << 8) + (data[p++] & 0xFF) + 192;
			} else if (l1 == 255) {
				len = 0;
				for (int i = 0; i < 4; i++) {
					len = (len << 8) | (data[p++] & 0xFF);
				}
			} else {
				// First octets 224 to 254 are partial body lengths, which are refused here.
				throw new PgpException(110, "Partial body lengths are not allowed in key packets.");
			}
		} else {
			// Old format: the tag is in bits 5 to 2 and bits 1 to 0 give 1, 2 or 4 length octets.
			// Type 3 has no length, and the body runs to the end of data.
			found = (first >>> 2) & 15;
			int type = first & 3;
			int n = type == 0 ? 1 : type == 1 ? 2 : type == 2 ? 4 : 0;
			if (n == 0) {
				len = data.length - 1;
			} else {
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[p++] & 0xFF);
				}
			}
		}
		if (found != tag) {
			throw new PgpException(110, "Packet tag " + found + " where tag " + tag + " was expected.");
		}
		// len is a long, so p + len can't wrap for four-octet lengths up to 0xFFFFFFFF.
		if (p + len > data.length) {
			throw new PgpException(110, PgpUtil.getErrorMessage(110));
		}
		body = Arrays.copyOfRange(data, p, (int) (p + len));
		// Marked undecoded so that ensureDecoded parses the body that was just copied.
		decoded = false;
		ensureDecoded();
	}
}
