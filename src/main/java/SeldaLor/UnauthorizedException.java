package SeldaLor;

/** The server refused the request's credentials. */
public class UnauthorizedException extends InfoException {
    /**
     * The key and the message are passed unchanged to InfoException.
     */
    public UnauthorizedException(String key, String message) { super(key, message); }
}
