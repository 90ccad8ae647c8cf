package SeldaLor;

import java.util.Arrays;

/**
 * One DER element (X.690) that can be encoded and decoded. Without subclassing it holds the
 * contents of any primitive or constructed element as they are.
 *
 * Decoding is resumable: decode(buffer, offset) returns the offset after the element once the
 * buffer holds all of it, and otherwise the offset reached, leaving decoded false; calling it again
 * from the same offset with a longer buffer goes on. Constructed subclasses read their parts in
 * decodeFields, which is given the buffer ending exactly where the element's contents end, so an
 * optional part with nothing left before that end is absent.
 */
public class Asn1Value {
	/** Identifier octet (for example 0x30 for SEQUENCE); 0 accepts any tag when decoding. */
	protected int tag;
	/** The whole element has been read. */
	public boolean decoded;
	/** The same as decoded. */
	public boolean complete;
	/**
	 * Required by default: encode throws without a value, and a wrong tag throws on decode.
	 */
	private boolean required = true;
	private boolean present;
	private byte[] contents;
	private int encodedLength;

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public void setTagNumber(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	/** The content octets of an element that no subclass parses. */
	public byte[] getContents() {
		// Copies in and out keep callers from changing the stored octets.
		return contents == null ? null : contents.clone();
	}

	public void setContents(byte[] contents) {
		this.contents = contents.clone();
		// Setting contents marks the element present.
		present = true;
	}

	/** Forgets the value and the decoding state. */
	public void reset() {
		decoded = false;
		complete = false;
		present = false;
		contents = null;
		encodedLength = 0;
	}

	/** Writes the element; an absent optional element writes nothing. */
	public void encode(DerWriter writer) {
		if (!present) {
			if (required) {
				throw new WrappedException(221, "A required ASN.1 element has no value (tag " + tag + ").");
			}
			return;
		}
		// A present element with no contents is encoded with an empty value.
		writer.writeTlv(tag, contents == null ? new byte[0] : contents);
	}

	public final void encodeTo(DerWriter writer) {
		encode(writer);
	}

	public final void writeTo(DerWriter writer) {
		encode(writer);
	}

	public final int read(byte[] buffer, int offset) {
		return decode(buffer, offset);
	}

	public int decode(byte[] buffer, int offset) {
		if (decoded) {
			// A decoded element is skipped by its stored length, so decoding again from the same
			// offset returns the same end.
			return offset + encodedLength;
		}
		if (offset >= buffer.length) {
			// At the end of the buffer an optional element is final and absent; a required one
			// stays undecoded until more data comes.
			if (!required) {
				markDecoded(false, 0);
			}
			return offset;
		}
		int found = buffer[offset] & 0xFF;
		if (tag != 0 && found != tag) {
			if (!required) {
				// An optional element with another tag is absent and consumes nothing, leaving
				// that octet to the next part.
				markDecoded(false, 0);
				return offset;
			}
			throw new WrappedException(223, "Unexpected ASN.1 tag 0x" + Integer.toHexString(found)
					+ ", expected 0x" + Integer.toHexString(tag) + ".");
		}
		int p = offset + 1;
		if (p >= buffer.length) {
			// No length octet yet, so nothing is consumed.
			return offset;
		}
		int first = buffer[p++] & 0xFF;
		long length;
		if (first < 0x80) {
			length = first;
		} else {
			int count = first & 0x7F;
			// DER has no indefinite length (0x80), and no element here needs more than 4 octets.
			if (count == 0 || count > 4) {
				throw new WrappedException(224, "Invalid DER length octet 0x" + Integer.toHexString(first) + ".");
			}
			if (p + count > buffer.length) {
				return offset;
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				// The octets 82 01 F4 give the length 0x01F4 = 500.
				length = (length << 8) | (buffer[p++] & 0xFF);
			}
		}
		long end = p + length;
		if (end > buffer.length) {
			// The contents are not all there yet, so decoded stays false and the offset after the
			// header is returned.
			return p;
		}
		if (tag == 0) {
			// A tag of 0 adopts the first tag read, so later decodes expect that same tag.
			tag = found;
		}
		// Cutting at the element's end lets decodeFields and finishDecoding treat buffer.length as
		// the end of the contents; no copy is made when the buffer already ends there.
		byte[] content = end == buffer.length ? buffer : Arrays.copyOf(buffer, (int) end);
		int reached = decodeFields(content, p);
		// The parts must use up exactly the length the header declared.
		if (reached != end) {
			throw new WrappedException(224, "Invalid DER contents in element with tag 0x" + Integer.toHexString(tag) + ".");
		}
		// The stored length counts tag, length octets and contents: 02 01 05 gives 3.
		markDecoded(true, (int) (end - offset));
		return (int) end;
	}

	private void markDecoded(boolean present, int length) {
		this.present = present;
		decoded = true;
		complete = true;
		encodedLength = length;
	}

	/**
	 * Reads the contents, which end at the end of the buffer, from start on; returns the offset
	 * reached. This default keeps the content octets as they are.
	 */
	protected int decodeFields(byte[] buffer, int start) {
		contents = Arrays.copyOfRange(buffer, start, buffer.length);
		return buffer.length;
	}

	/** Ends the contents of a constructed element: nothing may follow its last part. */
	protected int finishDecoding(byte[] buffer, int offset) {
		if (offset != buffer.length) {
			throw new WrappedException(224, "Unexpected data after the last part of element with tag 0x"
					+ Integer.toHexString(tag) + ".");
		}
		return offset;
	}

	protected int decodeTail(byte[] buffer, int offset) {
		return finishDecoding(buffer, offset);
	}

	protected int finishDecode(byte[] buffer, int offset) {
		return finishDecoding(buffer, offset);
	}

	protected int readEnd(byte[] buffer, int offset) {
		return finishDecoding(buffer, offset);
	}

	/** The identifier octet at index. */
	protected int readTag(byte[] buffer, int index) {
		// & 0xFF reads the octet unsigned, so 0xA0 gives 160, not a negative number.
		return buffer[index] & 0xFF;
	}

	protected int peekTagNumber(byte[] buffer, int index) {
		return readTag(buffer, index);
	}
}
