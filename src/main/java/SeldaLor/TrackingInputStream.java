/*
 * Wraps a stream and adds up the bytes each read and skip actually takes, so getPosition tells how
 * far into the source the reader has got.
 */
package SeldaLor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An input that counts the bytes taken from its source, so its position can be reported. */
class TrackingInputStream extends FilterInputStream {
    private long position = 0L;

    TrackingInputStream(InputStream source) {
        super(source);
    }

    long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) position++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) position += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
