package SeldaLor;

/**
 * A raw deflate engine (RFC 1951) fed in slices: output is drained with deflate(), and a
 * requested flush ends on a byte boundary so the data so far can be inflated by the peer.
 */
interface DeflaterEngine {
    /** Writes compressed bytes into b and returns how many; 0 means no output right now. */
    int deflate(byte[] b, int off, int len);

    void setInput(byte[] b, int off, int len);

    boolean needsInput();

    /** No more input follows; deflate() then writes the final block. */
    void finish();

    /**
     * True once finish() was called and the final block is fully written.
     */
    boolean finished();

    /** The following deflate() calls sync-flush until all pending output is out. */
    void requestFlush();

    /**
     * True once a requested flush has written all its output; requestFlush() clears it again.
     */
    boolean flushDone();

    /** Writes what the engine still holds without forcing a new block; returns the count. */
    int drainPending(byte[] b, int off, int len);
}
