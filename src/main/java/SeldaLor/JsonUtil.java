package SeldaLor;

/** JSON text helpers. */
public class JsonUtil {
    protected JsonUtil() {
    }

    /** The text escaped for use inside a JSON string literal; null gives "". */
    public static String escape(String text) {
        // Null gives the empty string, so callers can always place the result between quotes.
        return text == null ? "" : EncodeFormatters.escapeScript(text, false);
    }
}
