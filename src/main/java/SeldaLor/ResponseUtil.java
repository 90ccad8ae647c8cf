package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Helpers that shape a response: its content bytes and lists given as delimited text. */
public class ResponseUtil {
    /**
     * Protected: the helpers are static, but subclasses may still be made.
     */
    protected ResponseUtil() {
    }

    /** The response body for a text: its UTF-8 bytes (null gives none). */
    public static byte[] toContent(String text) {
        // Null gives an empty array, never null.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Splits text at any of the delimiter chars. With trim each value is trimmed; empty values
     * are kept only with keepEmpty. Null text gives an empty array.
     */
    public static String[] splitValues(String text, String delimiters, boolean trim, boolean keepEmpty) {
        List<String> values = new ArrayList<>();
        if (text == null) return new String[0];
        int start = 0;
        // i runs up to the length so the last value is emitted. "a,,b" split at ',' gives [a, b],
        // or [a, "", b] with keepEmpty; "" with keepEmpty gives [""].
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || delimiters.indexOf(text.charAt(i)) >= 0) {
                String v = text.substring(start, i);
                if (trim) v = v.trim();
                if (keepEmpty || v.length() > 0) values.add(v);
                start = i + 1;
            }
        }
        return values.toArray(new String[0]);
    }
}
