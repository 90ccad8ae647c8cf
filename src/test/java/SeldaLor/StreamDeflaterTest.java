package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class StreamDeflaterTest {

    /**
     * Inflates until the stream ends or the input runs out. A stream that was only sync-flushed
     * stops with finished() false, so expectEnd tells the two cases apart.
     */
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
        // 0x78 0x9C is the zlib header for a 32K window at the default level.
        assertEquals(0x78, first[0] & 0xff);
        assertEquals(0x9C, first[1] & 0xff);
        byte[] flushed = cat(first, d.flush());
        // a sync flush lets the peer read everything so far before the stream ends
        assertArrayEquals(a, inflate(flushed, false));

        // Offset 1 and length 3 take "ail" out of "tail", as the next line checks.
        byte[] whole = cat(flushed, d.deflate(b, 1, 3), d.finish());
        assertArrayEquals(cat(a, "ail".getBytes(StandardCharsets.US_ASCII)), inflate(whole, true));

        // the trailer is the Adler-32 of the input: a changed trailer fails the check
        whole[whole.length - 1] ^= 1;
        assertThrows(DataFormatException.class, () -> inflate(whole, true));
    }

    @Test
    void byteCodecPiecesDecodeAsTheyArrive() throws Exception {
        ByteCodec enc = new ByteCodec(null, null), dec = new ByteCodec(null, null);
        byte[] one = "first piece, first piece, first piece".getBytes(StandardCharsets.US_ASCII);
        byte[] two = new byte[5000];
        // 5000 bytes of a repeating period-7 pattern, well past the short first piece.
        for (int i = 0; i < two.length; i++) two[i] = (byte) (i % 7);
        byte[] z1 = enc.encodeBytes(one);
        assertEquals(0x78, z1[0] & 0xff);
        // z1 ends in a flush and not a stream end, so the helper sees no end.
        assertArrayEquals(one, inflate(z1, false)); // plain zlib, readable by java.util.zip
        assertArrayEquals(one, dec.decodeBytes(z1));
        // The second piece continues the same stream, so it decodes only with the same decoder
        // that took the first piece.
        assertArrayEquals(two, dec.decodeBytes(enc.encodeBytes(two)));

        // a preset dictionary is the shared key: without it the data does not decode
        byte[] zd = new ByteCodec("first piece", null).encodeBytes(one);
        assertArrayEquals(one, new ByteCodec("first piece", null).decodeBytes(zd));
        WrappedException e = assertThrows(WrappedException.class, () -> new ByteCodec(null, null).decodeBytes(zd));
        assertInstanceOf(CorruptDataException.class, e.getCause());

        byte[] bad = z1.clone();
        // A first byte of 0x12 does not name the deflate method, so the header check fails.
        bad[0] = 0x12;
        e = assertThrows(WrappedException.class, () -> new ByteCodec(null, null).decodeBytes(bad));
        assertInstanceOf(CorruptDataException.class, e.getCause());
        Codec raw = new Codec(null, Boolean.FALSE, 6);
        byte[] end = raw.encode(one, true);
        // Ten bytes cut the stream short, and decoding it as the final piece must fail.
        assertThrows(WrappedException.class, () -> new Codec(null, Boolean.FALSE, 6).decode(Arrays.copyOf(end, 10), true));
        assertArrayEquals(one, new Codec(null, Boolean.FALSE, 6).decode(end, true));
    }

    @Test
    void emptyStreamStillHasHeaderAndTrailer() throws Exception {
        // Even with no input, finish emits the header, an empty final block and the trailer.
        byte[] z = new StreamDeflater().finish();
        assertEquals(0x78, z[0] & 0xff);
        assertEquals(0, inflate(z, true).length);
    }

    @Test
    void flushFirstAndAWrongDictionary() throws Exception {
        byte[] text = "row 1 of the list; row 2 of the list".getBytes(StandardCharsets.US_ASCII);
        StreamDeflater d = new StreamDeflater();
        byte[] z = cat(d.flush(), d.deflate(text), d.finish());
        assertArrayEquals(text, inflate(z, true)); // the header comes before the flush block

        // The header carries the dictionary's Adler-32, so a different dictionary is caught.
        byte[] zd = new Codec("row 1", null, 6).encode(text, true);
        WrappedException e = assertThrows(WrappedException.class, () -> new Codec("row 2", null, 6).decode(zd, true));
        assertInstanceOf(CorruptDataException.class, e.getCause());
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
        // Built with 3, the mask is (1 << 3) - 1 = 7.
        assertEquals(7, coder.mask);
        // Length 2 maps to 0, and every length from 5 up is clamped to 3.
        assertEquals(0, LzmaCoderBase.getLenToPosState(2));
        assertEquals(3, LzmaCoderBase.getLenToPosState(5));
        assertEquals(3, LzmaCoderBase.getLenToPosState(273));
        LzmaCoderBase.LiteralCoder lit = coder.new LiteralCoder(3, 2) {};
        // With 3 and 2: the top 3 bits of 0xE0 give 7, and position 1 shifted left by 3 gives 8,
        // so the index is 7 + 8 = 15.
        assertEquals(15, lit.getSubcoderIndex(0xE0, 1));
    }
}
