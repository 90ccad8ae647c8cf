/*
 * Feeds hand-built HTTP/2 PUSH_PROMISE frames, given as hex, to EncryptedBody.fromBytes and reads
 * the decoded header pairs from getRecipients. It then checks that toBytes rebuilds exactly the
 * same bytes, including a pad length of zero. Malformed frames must raise WrappedException.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class Http2FrameTest {
	// RFC 7541 C.3.1: :method GET, :scheme http, :path /, :authority www.example.com.
	private static final String BLOCK = "828684410f7777772e6578616d706c652e636f6d";

	@Test
	void paddedPushPromiseKeepsItsWholeHeaderBlock() {
		String payload = "03" + "00000002" + BLOCK + "000000";
		// The 24-bit length counts payload bytes: 1 pad-length byte, 4 for the promised stream, 20
		// of header block and 3 of padding give 0x00001c.
		String frame = String.format("%06x", payload.length() / 2) + "05" + "0c" + "00000001" + payload;
		EncryptedBody body = new EncryptedBody(new CipherKey());
		body.fromBytes(Hex.decode(frame));
		Vector headers = body.getRecipients();
		assertEquals(4, headers.size());
		assertArrayEquals(new String[] { ":authority", "www.example.com" }, (String[]) headers.get(3));
		assertTrue(body.isSegmented());
		assertEquals(frame, Hex.toHexString(body.toBytes()));

		// Padding as long as the rest of the payload, and a block HPACK cannot decode.
		String tooMuch = "0400000002000000";
		EncryptedBody bad = new EncryptedBody(new CipherKey());
		// One pad-length byte, 4 promised-stream bytes and 4 pad bytes need 9 bytes, but the
		// length field allows only 8.
		assertThrows(WrappedException.class, () -> bad.fromBytes(Hex.decode("000008050c00000001" + tooMuch)));
		assertThrows(WrappedException.class, () -> new EncryptedBody(new CipherKey()).fromBytes(Hex.decode("000005050400000001000000" + "02be")));
	}

	@Test
	void paddedPushPromiseWithPadLengthZeroWritesItsPadLength() {
		String frame = String.format("%06x", 5 + BLOCK.length() / 2) + "05" + "0c" + "00000001" + "00" + "00000002" + BLOCK;
		EncryptedBody body = new EncryptedBody(new CipherKey());
		body.fromBytes(Hex.decode(frame));
		assertEquals(frame, Hex.toHexString(body.toBytes()));
		EncryptedBody again = new EncryptedBody(new CipherKey());
		again.fromBytes(body.toBytes());
		assertEquals(4, again.getRecipients().size());
	}
}
