package SeldaLor;

/**
 * Reads one page of a feed: the OData query its inputs describe (url, urltype, httpmethod and the
 * query options filter, select, orderby, top, skip, expand, count, directurl, ...), each entry
 * becoming a row of the run.
 */
public class PageRequest implements Cursor {
    @Override
    public void execute(Context context) throws ConnectorException {
        ODataClient client = new ODataClient(context);
        // Version and format are set only when given, so an empty value keeps the client's
        // default.
        if (!PlatformUtil.isEmpty(context.getValue("odataversion"))) {
            client.setODataVersion(context.getValue("odataversion"));
        }
        if (!PlatformUtil.isEmpty(context.getValue("format"))) {
            client.setFormat(context.getValue("format"));
        }
        // An empty urltype reads as "search".
        String urlType = PlatformUtil.orDefault(context.getValue("urltype"), "search");
        try {
            client.query(context.getValue("url"), urlType, context.getValue("httpmethod"));
        } catch (EntityNotFoundException e) {
            // a key lookup ("id") of an entity that isn't there reads no rows
        }
    }

    @Override
    public String getDescription() {
        return "page request";
    }
}
