/*
 * A ByteArrayOutputStream with append helpers for a slice or a whole array.
 */
package SeldaLor;

import java.io.ByteArrayOutputStream;

/** A growing byte array. */
class ByteArrayBuilder extends ByteArrayOutputStream {
    void append(byte[] b, int off, int len) {
        write(b, off, len);
    }

    void appendAll(byte[] b) {
        write(b, 0, b.length);
    }
}
