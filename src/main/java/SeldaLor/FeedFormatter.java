package SeldaLor;

/** Renders the rows of a feed: the first with the parameters, then each next one, then the end. */
public interface FeedFormatter {
    /**
     * Only the first row gets params; every later row goes through formatNext.
     */
    String formatFirst(FeedItem item, String[] params) throws ConnectorException;

    String formatNext(FeedItem item) throws ConnectorException;

    String formatEnd() throws ConnectorException;
}
