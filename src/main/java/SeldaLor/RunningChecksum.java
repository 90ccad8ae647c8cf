package SeldaLor;

import java.util.zip.Adler32;

/** The Adler-32 of all data seen so far (RFC 1950), as the 4-byte big-endian zlib trailer. */
class RunningChecksum {
    private final Adler32 adler = new Adler32();

    void update(byte[] b, int off, int len) {
        adler.update(b, off, len);
    }

    byte[] getBytes() {
        long v = adler.getValue();
        // Big-endian: 0x11E60398 gives the bytes 11 E6 03 98.
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
