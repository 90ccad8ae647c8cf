package SeldaLor;

/** Carries a checked or protocol error through code that may not declare it. */
public class WrappedProtocolException extends RuntimeException {
    /**
     * The message falls back to the cause's class name when the cause has none.
     */
    public WrappedProtocolException(Throwable cause) { super(WrappedException.describe(cause), cause); }
}
