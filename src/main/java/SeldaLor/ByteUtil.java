package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers of the record and header codecs: text to UTF-8 bytes and back, fixed-width
 * fields read out of a record, slices and copies, and two-digit hex values. HexUtil and
 * ArrayUtil are this class under the names their callers use.
 */
public class ByteUtil {
    protected ByteUtil() {
    }

    /** The UTF-8 bytes of a text; null gives an empty array. */
    public static byte[] toBytes(String text) {
        // Never returns null; a null text gives an empty array.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String text) {
        // Same as toBytes.
        return toBytes(text);
    }

    public static byte[] fromText(String text) {
        // Same as toBytes.
        return toBytes(text);
    }

    /** The text of UTF-8 bytes; null gives "". */
    public static String toText(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /** The text of length bytes at offset, decoded as UTF-8. */
    public static String readString(byte[] data, int offset, int length) {
        // offset and length count bytes, not characters.
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /** A new array with length bytes of data from offset. */
    public static byte[] copy(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /** Copies length bytes from src at srcPos into dst at dstPos. */
    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** The byte written as two hex digits at data[offset] and data[offset + 1]. */
    public static byte parseByte(byte[] data, int offset) {
        // For example, '4' then 'F' gives 0x4F; digits may be upper or lower case.
        return (byte) ((hexDigit(data[offset]) << 4) | hexDigit(data[offset + 1]));
    }

    private static int hexDigit(byte b) {
        // Anything other than 0-9, a-f or A-F throws NumberFormatException.
        int d = Character.digit((char) (b & 0xFF), 16);
        if (d < 0) {
            throw new NumberFormatException("Invalid hex digit: '" + (char) (b & 0xFF) + "'");
        }
        return d;
    }
}
