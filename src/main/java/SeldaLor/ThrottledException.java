package SeldaLor;

/** The server refused a request because too many were sent; it may say when to retry. */
public class ThrottledException extends InfoException {
    private int retryAfter = -1;

    public ThrottledException(String key, String message) { super(key, message); }

    /** Seconds the server asks to wait before the next try, or -1 when it gave none. */
    public int getRetryAfter() { return retryAfter; }

    public void setRetryAfter(int seconds) { this.retryAfter = seconds; }
}
