package SeldaLor;

/**
 * The checked error of the program: a key (a code, a source or a category) and a message.
 * InfoException and its subclasses are the same error under the names that the callers use.
 */
public class ConnectorException extends Exception {
    private final String key;

    public ConnectorException(String key, String message) {
        this(key, message, null);
    }

    public ConnectorException(String key, String message, Throwable cause) {
        super(message, cause);
        // A null key becomes "", so getKey never returns null.
        this.key = key == null ? "" : key;
    }

    /** The code, source or category that the thrower gave. */
    public String getKey() {
        return key;
    }
}
