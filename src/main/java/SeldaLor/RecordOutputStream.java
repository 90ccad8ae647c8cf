package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds an OFTP command record: fixed-width text fields padded with spaces, zero-padded numbers
 * and raw bytes. A strict stream refuses a field longer than its width; otherwise it is cut.
 */
class RecordOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final boolean strict;

    RecordOutputStream(boolean strict) {
        this.strict = strict;
    }

    /** A two-byte big-endian length, as it precedes the variable parts of an OFTP 2 record. */
    static int decodeLength(byte high, byte low) {
        // Masking with 0xff undoes Java's signed bytes. For example, bytes 0x01 and 0x2C give 300.
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    void writeText(String text) {
        // ISO-8859-1 writes one byte per char; chars outside it become '?'.
        write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    void writeField(String value, int width, String name) {
        // A null value writes a field of spaces only.
        String v = value == null ? "" : value;
        if (v.length() > width) {
            if (strict) {
                throw new ProtocolException(201, name + " is longer than " + width + " characters.");
            }
            // A stream that is not strict keeps the first width characters.
            v = v.substring(0, width);
        }
        StringBuilder sb = new StringBuilder(width).append(v);
        while (sb.length() < width) sb.append(' ');
        writeText(sb.toString());
    }

    void writeNumber(int value, int width, String name) {
        String v = Integer.toString(value);
        // Numbers are never cut: a negative or too-long value fails even when the stream is not
        // strict. For example, 42 in width 5 writes 00042.
        if (value < 0 || v.length() > width) {
            throw new ProtocolException(202, name + " does not fit in " + width + " digits: " + value);
        }
        StringBuilder sb = new StringBuilder(width);
        while (sb.length() + v.length() < width) sb.append('0');
        writeText(sb.append(v).toString());
    }

    void writeByte(int b) {
        out.write(b);
    }

    void write(byte[] b) {
        out.write(b, 0, b.length);
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
