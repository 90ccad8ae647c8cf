package SeldaLor;

/** Turns a whole item into one string, as "[*]" or "[_input.*]" expressions ask. */
public interface ValueProvider {
    /**
     * Returns the whole item as one string; failures come as ConnectorException.
     */
    String convert(FeedItem item, String[] params) throws ConnectorException;
}
