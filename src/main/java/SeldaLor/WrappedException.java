package SeldaLor;

/**
 * The unchecked error of the library pieces: a numeric code and a message, or a cause that
 * is carried on. ProtocolException is the same error under another name.
 */
public class WrappedException extends RuntimeException {
    private final int code;

    /**
     * Code 0 when none is given.
     */
    public WrappedException(String message) { this(0, message); }

    public WrappedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public WrappedException(Throwable cause) {
        super(describe(cause), cause);
        // Keeps the code of a wrapped WrappedException; any other cause gives 0.
        this.code = cause instanceof WrappedException ? ((WrappedException) cause).getCode() : 0;
    }

    public int getCode() { return code; }

    /** The message of an error, or its class name when it has none. */
    public static String describe(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        // An empty message also falls back to the class name, e.g. java.lang.NullPointerException.
        return m == null || m.isEmpty() ? t.getClass().getName() : m;
    }

    /** The message of an error followed by the messages of its causes. */
    public static String getDetail(Throwable t) {
        StringBuilder sb = new StringBuilder(describe(t));
        // Gives e.g. "a: b: c"; stops at a cause that points back to the top error or to itself.
        for (Throwable c = t == null ? null : t.getCause(); c != null && c != t; c = c.getCause()) {
            sb.append(": ").append(describe(c));
            if (c.getCause() == c) break;
        }
        return sb.toString();
    }
}
