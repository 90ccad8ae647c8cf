package SeldaLor;

import java.io.IOException;

/** A readable byte source with a position that can be marked, moved and skipped. */
public abstract class BaseStream {
    /** Remembers the current position for resetToMark(). */
    public abstract void mark() throws IOException;

    /** Goes back to the marked position. */
    public abstract void resetToMark() throws IOException;

    /** The next read() returns the byte at pos. */
    public abstract void setPosition(int pos) throws IOException;

    public abstract int available() throws IOException;

    /**
     * Whether read() still has a byte to give.
     */
    public abstract boolean hasMore() throws IOException;

    public abstract void skip(int count) throws IOException;

    /** The next byte, 0 to 255. */
    public abstract int read() throws IOException;

    /**
     * Fills buffer from offset with at most len bytes; returns the count read.
     */
    public abstract int read(byte[] buffer, int offset, int len) throws IOException;
}
