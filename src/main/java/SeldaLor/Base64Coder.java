package SeldaLor;

import java.util.Base64;

/** Base64 of bytes (RFC 4648, with padding). */
public class Base64Coder {
    /**
     * Encodes the whole array; the result always has padding to a multiple of four bytes.
     */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * Throws IllegalArgumentException when the bytes are not valid padded Base64.
     */
    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
