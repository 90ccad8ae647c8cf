package SeldaLor;

/**
 * The default rendering of a feed: each row as DefaultValueProvider renders it, one row a line
 * (the first parameter, if given, replaces the line break).
 */
public class DefaultFeedFormatter implements FeedFormatter {
    private final DefaultValueProvider rows = new DefaultValueProvider();
    private String lineBreak = "\n";

    public String formatFirst(FeedItem item, String[] params) {
        // Reset on each feed's first item, so a feed without the parameter goes back to "\n".
        lineBreak = params != null && params.length > 0 && params[0] != null ? params[0] : "\n";
        // Rows keep the provider's "&" separator; the parameters set only the line break.
        return rows.convert(item, null);
    }

    public String formatNext(FeedItem item) {
        return lineBreak + rows.convert(item, null);
    }

    public String formatEnd() {
        return "";
    }
}
