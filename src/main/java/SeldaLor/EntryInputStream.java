/*
 * Reads one archive entry from a shared stream, counting down remaining so that end of input comes
 * after the entry's last byte and the bytes after it stay unread in the archive.
 */
package SeldaLor;

import java.io.IOException;
import java.io.InputStream;

/** One entry of an archive stream: at most length bytes, then end of input. */
class EntryInputStream extends InputStream {
    private final InputStream archive;
    private long remaining;

    EntryInputStream(InputStream archive, long length) {
        this.archive = archive;
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) return -1;
        int b = archive.read();
        if (b >= 0) remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (remaining <= 0) return -1;
        // Capping the request at remaining keeps reads inside the entry: with len 4096 and 10
        // bytes left, only 10 are asked for. A negative n, the archive's own end, leaves remaining
        // unchanged.
        int n = archive.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(remaining, archive.available());
    }
}
