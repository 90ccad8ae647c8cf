package SeldaLor;

import java.util.zip.Deflater;

/**
 * The DeflaterEngine of java.util.zip: raw deflate (no zlib wrapper, the caller writes it) at
 * the default level, which matches the 78 9C header.
 */
class DefaultDeflaterEngine implements DeflaterEngine {
    /**
     * Raw deflate (nowrap) at the given level; the zlib header and trailer are left to the caller.
     */
    private final Deflater deflater;
    private boolean flushRequested = false;
    private boolean flushComplete = false;

    DefaultDeflaterEngine() {
        this(Deflater.DEFAULT_COMPRESSION);
    }

    DefaultDeflaterEngine(int level) {
        deflater = new Deflater(level, true);
    }

    @Override
    public int deflate(byte[] b, int off, int len) {
        if (!flushRequested) {
            // Without a pending flush, output appears only as blocks fill, so 0 is normal while
            // input is buffered.
            return deflater.deflate(b, off, len, Deflater.NO_FLUSH);
        }
        int count = deflater.deflate(b, off, len, Deflater.SYNC_FLUSH);
        // A sync flush that leaves room in the buffer has written everything it held.
        if (count < len) {
            // Later calls go back to NO_FLUSH; flushDone() stays true until the next
            // requestFlush().
            flushRequested = false;
            flushComplete = true;
        }
        return count;
    }

    @Override
    public void setInput(byte[] b, int off, int len) {
        deflater.setInput(b, off, len);
    }

    @Override
    public boolean needsInput() {
        return deflater.needsInput();
    }

    @Override
    public void finish() {
        deflater.finish();
    }

    @Override
    public boolean finished() {
        return deflater.finished();
    }

    @Override
    public void requestFlush() {
        // Clearing the old completion makes flushDone() report only this flush.
        flushRequested = true;
        flushComplete = false;
    }

    @Override
    public boolean flushDone() {
        return flushComplete;
    }

    @Override
    public int drainPending(byte[] b, int off, int len) {
        return deflater.deflate(b, off, len, Deflater.NO_FLUSH);
    }
}
