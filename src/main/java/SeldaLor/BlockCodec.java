package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The zlib stream of FTP's MODE Z: each encode call deflates its bytes and flushes them
 * (SYNC_FLUSH), in output pieces of at most the maximum block size; decode inflates what came.
 */
public class BlockCodec {
    private final Deflater deflater = new Deflater();
    private final Inflater inflater = new Inflater();
    private int maxBlockSize = 65536;

    /**
     * Sizes below 64 are raised to 64.
     */
    public void setMaxBlockSize(int size) { this.maxBlockSize = Math.max(64, size); }

    public byte[] encode(byte[] b, int off, int len) {
        deflater.setInput(b, off, len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[maxBlockSize];
        int n;
        do {
            // SYNC_FLUSH ends every call on a byte boundary, so the receiver can inflate
            // everything sent so far.
            n = deflater.deflate(block, 0, block.length, Deflater.SYNC_FLUSH);
            out.write(block, 0, n);
        } while (n == block.length || !deflater.needsInput());
        return out.toByteArray();
    }

    public byte[] decode(byte[] b, int off, int len) {
        inflater.setInput(b, off, len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[maxBlockSize];
        try {
            int n;
            while ((n = inflater.inflate(block)) > 0) out.write(block, 0, n);
        } catch (DataFormatException e) {
            throw new WrappedException(e);
        }
        return out.toByteArray();
    }

    public void close() {
        // Both streams are ended for good, so the codec cannot be used after close.
        deflater.end();
        inflater.end();
    }
}
