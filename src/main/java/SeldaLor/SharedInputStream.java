package SeldaLor;

import java.io.FilterInputStream;
import java.io.InputStream;

/** The archive's own stream, read entry after entry; whoever reads one entry leaves it open. */
class SharedInputStream extends FilterInputStream {
    SharedInputStream(InputStream archive) {
        // Reads go straight through to the archive stream.
        super(archive);
    }
}
