package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class StreamDeflaterTest {

    private static byte[] inflate(byte[] zlib, boolean expectEnd) throws DataFormatException {
        Inflater inf = new Inflater();
        inf.setInput(zlib);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!inf.finished() && !inf.needsInput()) {
            out.write(buf, 0, inf.inflate(buf));
        }
        assertEquals(expectEnd, inf.finished());
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    void zlibStreamInflatesBackAndFlushIsReadableMidway() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 500; i++) sb.append("row ").append(i).append(" of the list;");
        byte[] a = sb.toString().getBytes(StandardCharsets.US_ASCII); // several 1000-byte slices
        byte[] b = "tail".getBytes(StandardCharsets.US_ASCII);

        StreamDeflater d = new StreamDeflater();
        byte[] first = d.deflate(a);
        assertEquals(0x78, first[0] & 0xff);
        assertEquals(0x9C, first[1] & 0xff);
        byte[] flushed = cat(first, d.flush());
        // a sync flush lets the peer read everything so far before the stream ends
        assertArrayEquals(a, inflate(flushed, false));

        byte[] whole = cat(flushed, d.deflate(b, 1, 3), d.finish());
        assertArrayEquals(cat(a, "ail".getBytes(StandardCharsets.US_ASCII)), inflate(whole, true));

        // the trailer is the Adler-32 of the input: a changed trailer fails the check
        whole[whole.length - 1] ^= 1;
        assertThrows(DataFormatException.class, () -> inflate(whole, true));
    }

    @Test
    void emptyStreamStillHasHeaderAndTrailer() throws Exception {
        byte[] z = new StreamDeflater().finish();
        assertEquals(0x78, z[0] & 0xff);
        assertEquals(0, inflate(z, true).length);
    }

    @Test
    void lzmaStateResetsLikeAFreshCoder() {
        LzmaCoderBase coder = new LzmaCoderBase(3) {};
        coder.reps[2] = 77;
        coder.isMatch[5][3] = 9;
        coder.posDecoders[9][31] = 9;
        coder.lenDecoder.state = 7;
        coder.reset();
        assertEquals(0, coder.reps[2]);
        assertEquals(0, coder.lenDecoder.state);
        assertEquals(1024, coder.isMatch[5][3]); // probability one half of 2048
        assertEquals(1024, coder.posDecoders[9][31]);
        assertEquals(7, coder.mask);
        assertEquals(0, LzmaCoderBase.getLenToPosState(2));
        assertEquals(3, LzmaCoderBase.getLenToPosState(5));
        assertEquals(3, LzmaCoderBase.getLenToPosState(273));
        LzmaCoderBase.LiteralCoder lit = coder.new LiteralCoder(3, 2) {};
        assertEquals(15, lit.getSubcoderIndex(0xE0, 1));
    }
}
