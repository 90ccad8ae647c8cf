/*
 * Converts one HTTP/2 frame to and from its wire form. toBytes writes the 9-byte big-endian header
 * and then the body, and fromBytes parses that layout back into the fields. The setters keep the
 * stream id to 31 bits and the body to at most 0xFFFFFF bytes, so both always fit the header.
 */
package SeldaLor;

import java.util.Arrays;

/**
 * An HTTP/2 frame (RFC 9113 section 4.1): a 24-bit payload length, the type, the flags, a
 * reserved bit with the 31-bit stream id, then the payload (the body).
 */
public class Packet {
	private int type;
	private int flags;
	private int streamId;
	private byte[] body = new byte[0];

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int streamId) {
		// Clears the top bit, which is the header's reserved bit, so toBytes never sets it; for
		// example, 0x80000005 is stored as 5.
		this.streamId = streamId & 0x7FFFFFFF;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		if (body.length > 0xFFFFFF) {
			throw new WrappedException("Frame payload too long: " + body.length);
		}
		this.body = body;
	}

	public int getBodyLength() {
		return body.length;
	}

	public byte[] toBytes() {
		byte[] frame = new byte[9 + body.length];
		// The length is written as 3 big-endian bytes, so 300 (0x00012C) becomes 00 01 2C; type
		// and flags keep only their low 8 bits.
		frame[0] = (byte) (body.length >>> 16);
		frame[1] = (byte) (body.length >>> 8);
		frame[2] = (byte) body.length;
		frame[3] = (byte) type;
		frame[4] = (byte) flags;
		frame[5] = (byte) (streamId >>> 24);
		frame[6] = (byte) (streamId >>> 16);
		frame[7] = (byte) (streamId >>> 8);
		frame[8] = (byte) streamId;
		System.arraycopy(body, 0, frame, 9, body.length);
		return frame;
	}

	public void fromBytes(byte[] data) {
		if (data.length < 9) {
			throw new WrappedException("Frame header needs 9 bytes, got " + data.length + ".");
		}
		int length = (data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
		if (data.length < 9 + length) {
			throw new WrappedException("Frame payload of " + length + " bytes is truncated.");
		}
		type = data[3] & 0xFF;
		flags = data[4] & 0xFF;
		streamId = ((data[5] & 0x7F) << 24) | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 8 | (data[8] & 0xFF);
		// Copies only the declared payload length, so any bytes after it in a longer array are
		// ignored.
		body = Arrays.copyOfRange(data, 9, 9 + length);
	}
}
