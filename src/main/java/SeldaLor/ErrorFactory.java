package SeldaLor;

/**
 * Builds the program's messages and errors: a text with {0}-style places filled from the
 * arguments, and an InfoException that carries a key with that text. The other error and
 * message names (ErrorBuilder, ErrorMessages, Messages, MessageFormatter, ExceptionUtil and
 * the rest) are this class under the names their callers use.
 */
public class ErrorFactory {
    protected ErrorFactory() {
    }

    /** The text for a message; there are no translations, so it is the text itself. */
    public static String localize(String text) {
        return text;
    }

    public static String get(String text) {
        return localize(text);
    }

    /** Errors.create(text): the localized text alone. */
    public static String create(String text) {
        return localize(text);
    }

    /** Fills {0}, {1}, ... with the arguments; other braces and quotes are left as they are. */
    public static String format(String pattern, Object... args) {
        String text = localize(pattern);
        // A null pattern gives null; with no arguments the pattern comes back untouched, braces
        // and all.
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '{' ? text.indexOf('}', i) : -1;
            // Needs at least one character inside, so "{}" is copied as is.
            if (end > i + 1) {
                String index = text.substring(i + 1, end);
                // Only all-digit indexes are filled; "{a}", "{ 0}" and "{0,number}" stay literal.
                if (index.chars().allMatch(Character::isDigit)) {
                    int n = Integer.parseInt(index);
                    // An index past the arguments stays literal: format("{2}", x) gives "{2}".
                    if (n < args.length) {
                        // Appended as String.valueOf would give it, so null becomes "null".
                        // format("a {0} {1}", 1, null) gives "a 1 null".
                        sb.append(args[n]);
                        // Filled text is not scanned again, so a "{1}" inside an argument stays.
                        i = end + 1;
                        continue;
                    }
                }
            }
            // An unmatched '{' is copied and scanning goes on at the next character, so "{{0}"
            // gives "{" followed by the first argument.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static InfoException create(String key, String pattern, Object... args) {
        return new InfoException(key, format(pattern, args));
    }

    public static InfoException build(String key, String pattern, Object... args) {
        return create(key, pattern, args);
    }

    public static InfoException exception(String key, String pattern, Object... args) {
        return create(key, pattern, args);
    }

    public static InfoException createException(String key, String pattern, Object... args) {
        return create(key, pattern, args);
    }

    /** The message of an error, or its class name when it has none. */
    public static String describe(Throwable e) {
        return WrappedException.describe(e);
    }

    public static String getMessage(Throwable e) {
        return describe(e);
    }

    public static String toMessage(Throwable e) {
        return describe(e);
    }
}
