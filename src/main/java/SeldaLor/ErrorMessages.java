package SeldaLor;

/** ErrorFactory under the name its callers use. */
public class ErrorMessages extends ErrorFactory {

    /** The message with its {0} filled by the number (for a new Exception of the caller's). */
    public static String create(String pattern, int value) {
        // A shortcut for ErrorFactory's format with a single number.
        return format(pattern, value);
    }
}
