/*
 * Round-trips a DER extension through CodecChain. Its header, nested and trailer codecs are
 * filled, encoded through DerWriter and compared with fixed bytes. The bytes are then decoded
 * back, first from a partial buffer and then from the whole one. Corrupt input must fail with a
 * WrappedException carrying a specific code.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CodecChainTest {
    // Extension { extnID 2.5.29.19, critical TRUE, extnValue OCTET STRING { SEQUENCE {} } }
    static final byte[] CRITICAL = {0x30, 0x0C, 0x06, 0x03, 0x55, 0x1D, 0x13, 0x01, 0x01, (byte) 0xFF, 0x04, 0x02, 0x30, 0x00};
    /**
     * The same extension without the critical BOOLEAN; extnValue is a one-byte OCTET STRING, so
     * the SEQUENCE body is 5 + 3 = 8 bytes.
     */
    static final byte[] PLAIN = {0x30, 0x08, 0x06, 0x03, 0x55, 0x1D, 0x13, 0x04, 0x01, 0x05};

    @Test
    void extensionEncodesAndDecodesWithOptionalFlag() {
        CodecChain ext = new CodecChain();
        ext.headerCodec.setContents(new byte[] {0x55, 0x1D, 0x13});
        ext.nestedCodec.setContents(new byte[] {(byte) 0xFF});
        ext.trailerCodec.setContents(new byte[] {0x30, 0x00});
        DerWriter w = new DerWriter();
        ext.encode(w);
        // 5 bytes of OID, 3 of BOOLEAN and 4 of OCTET STRING make the 0x0C body, 14 bytes with the
        // outer tag and length.
        assertArrayEquals(CRITICAL, w.toByteArray());

        // decoding resumes when more of the buffer arrives
        CodecChain back = new CodecChain();
        // Nine bytes end inside the BOOLEAN, so decode returns less than 14 and leaves decoded
        // false until the full buffer is passed to the same instance.
        assertTrue(back.decode(Arrays.copyOf(CRITICAL, 9), 0) < CRITICAL.length);
        assertFalse(back.decoded);
        assertEquals(CRITICAL.length, back.decode(CRITICAL, 0));
        assertTrue(back.nestedCodec.isPresent());
        assertArrayEquals(new byte[] {0x30, 0x00}, back.trailerCodec.getContents());

        CodecChain plain = new CodecChain();
        assertEquals(PLAIN.length, plain.decode(PLAIN, 0));
        // An absent flag decodes as not present, and encoding leaves it out again, so the 10 input
        // bytes come back unchanged.
        assertFalse(plain.nestedCodec.isPresent());
        DerWriter w2 = new DerWriter();
        plain.encode(w2);
        assertArrayEquals(PLAIN, w2.toByteArray());
    }

    @Test
    void corruptExtensionFails() {
        byte[] badTag = PLAIN.clone();
        badTag[7] = 0x02; // extnValue must be an OCTET STRING
        assertEquals(223, assertThrows(WrappedException.class, () -> new CodecChain().decode(badTag, 0)).getCode());
        // The same body as PLAIN, followed by 05 00 after extnValue, so the outer length grows to
        // 0x0A.
        byte[] extra = {0x30, 0x0A, 0x06, 0x03, 0x55, 0x1D, 0x13, 0x04, 0x01, 0x05, 0x05, 0x00};
        assertEquals(224, assertThrows(WrappedException.class, () -> new CodecChain().decode(extra, 0)).getCode());
    }
}
