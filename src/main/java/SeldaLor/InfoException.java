package SeldaLor;

/** The name most callers use for ConnectorException. */
public class InfoException extends ConnectorException {
    public InfoException(String key, String message) { super(key, message); }

    /**
     * The key is the first argument: callers pass an area such as "HTTP", "rsb:script" or a status
     * code.
     */
    public InfoException(String key, String message, Throwable cause) { super(key, message, cause); }
}
