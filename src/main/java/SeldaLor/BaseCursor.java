package SeldaLor;

/** Base of the jobs that run one ODataClient call with the context's settings. */
public abstract class BaseCursor implements Cursor {
    protected ODataClient client;
    protected Context context;

    /** Sets the client up from the context: the OData version and the data format. */
    protected void initialize(Context context) throws InfoException {
        this.context = context;
        // The client is created only once; later calls reuse it and apply the current context's
        // values again.
        if (client == null) {
            client = new ODataClient(context);
        }
        client.setODataVersion(context.getValue("odataversion"));
        String format = context.getValue("format");
        // An empty format or AUTO leaves the client's own format in place.
        if (!PlatformUtil.isEmpty(format) && !format.equalsIgnoreCase("AUTO")) {
            client.setFormat(format);
        }
        if (!PlatformUtil.isEmpty(context.getValue("baseurl"))) {
            client.setBaseUrl(context.getValue("baseurl"));
        }
    }
}
