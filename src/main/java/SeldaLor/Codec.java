package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A zlib codec (RFC 1950/1951) over java.util.zip that keeps one stream open across calls, so
 * each encoded piece decodes as soon as it arrives.
 * <ul>
 * <li>key: the preset dictionary both sides share (byte[] or String), or null for none;</li>
 * <li>initialState: Boolean.FALSE for raw deflate without the zlib header and trailer, null or
 * TRUE for zlib;</li>
 * <li>level: the deflate level, 0 to 9.</li>
 * </ul>
 * The boolean of encode/decode marks the last piece of the stream.
 */
public class Codec {
    private final byte[] dictionary;
    private final boolean raw;
    private final Deflater deflater;
    private final Inflater inflater;
    private byte[] buffer = new byte[4096];

    public Codec(Object key, Object initialState, int level) {
        if (key instanceof byte[]) {
            dictionary = (byte[]) key;
        } else if (key != null) {
            dictionary = key.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            dictionary = null;
        }
        // Only FALSE selects raw deflate; null and TRUE both mean zlib.
        raw = Boolean.FALSE.equals(initialState);
        if (level < 0 || level > 9) {
            throw new WrappedException(new CompressionException("Invalid compression level: " + level));
        }
        deflater = new Deflater(level, raw);
        inflater = new Inflater(raw);
        if (dictionary != null) {
            deflater.setDictionary(dictionary);
            // A zlib stream names its dictionary in the header, so decode sets it when asked; a
            // raw stream carries no such signal, so it is set here in advance.
            if (raw) inflater.setDictionary(dictionary);
        }
    }

    /** The size of the working buffer each call fills and drains. */
    public void setBufferSize(int size) {
        // Never below 64 bytes.
        buffer = new byte[Math.max(size, 64)];
    }

    /** Compresses data: a sync-flushed piece, or with last the end of the stream. */
    public byte[] encode(byte[] data, boolean last) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        deflater.setInput(data);
        if (last) {
            deflater.finish();
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
        } else {
            int n;
            do {
                // SYNC_FLUSH ends each piece on a byte boundary, so the receiver can decode all of
                // it at once.
                n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                out.write(buffer, 0, n);
            } while (n == buffer.length || !deflater.needsInput());
        }
        return out.toByteArray();
    }

    /** Decompresses the next piece; with last the stream must end in it. */
    public byte[] decode(byte[] data, boolean last) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        inflater.setInput(data);
        try {
            while (!inflater.finished()) {
                // inflate returns 0 when it needs input or a dictionary, or when the stream has
                // ended.
                int n = inflater.inflate(buffer);
                if (n > 0) {
                    out.write(buffer, 0, n);
                } else if (inflater.needsDictionary() && dictionary != null) {
                    inflater.setDictionary(dictionary);
                } else if (inflater.needsInput()) {
                    // The piece is used up; the stream goes on with the next call.
                    break;
                } else if (inflater.needsDictionary()) {
                    throw new CorruptDataException("The data needs a preset dictionary.");
                }
            }
        } catch (DataFormatException e) {
            throw new WrappedException(new CorruptDataException(WrappedException.describe(e)));
        } catch (IllegalArgumentException e) { // setDictionary: its Adler-32 is not the one the data names
            throw new WrappedException(new CorruptDataException("The preset dictionary does not match the data."));
        } catch (CorruptDataException e) {
            throw new WrappedException(e);
        }
        // With last, the stream must have ended within this piece.
        if (last && !inflater.finished()) {
            throw new WrappedException(new CorruptDataException("Compressed data ends before the end of its stream."));
        }
        return out.toByteArray();
    }
}
