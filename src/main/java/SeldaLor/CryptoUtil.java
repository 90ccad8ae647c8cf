package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of auth strings: the UTF-8 bytes of the text (toBytes, from ByteUtil) are encoded
 * as base64, as SASL XOAUTH2 strings are sent, and read back as text.
 */
public class CryptoUtil extends ByteUtil {
    protected CryptoUtil() {
    }

    /** Base64 of the data; with lineBreaks the output is broken into MIME lines of 76 chars. */
    public static byte[] encrypt(byte[] data, boolean lineBreaks) {
        // This only encodes; no key is involved. The MIME form separates its lines with CRLF.
        return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
    }

    /** The text of encoded bytes, one char per byte. */
    public static String fromBytes(byte[] data) {
        // ISO-8859-1 maps each byte to the char of the same value, so base64 text reads back
        // unchanged. Null gives "".
        return data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
    }
}
