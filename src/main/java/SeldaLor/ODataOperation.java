package SeldaLor;

/**
 * Base of the OData jobs that describe the service: the connection, the request inputs
 * (prepared from the connection's settings and the job's own inputs), the context the job runs
 * in, and whether the service is a SAP one (CSRF token and session cookie kept on the
 * connection).
 */
public abstract class ODataOperation {
    protected ConnectionContext connection;
    protected RequestParams inputs;
    protected Context runContext;
    protected boolean sapMode;

    /**
     * Takes the connection and the inputs, with the connection's request settings and sign-in
     * (ConnectionSettings.configure). The service URL (url and baseurl, unless the inputs give a
     * url) is the connection's URL without a trailing $metadata; a SharePoint site's OData
     * service lives at {site}/_api/.
     */
    public void prepare(Context context) throws InfoException {
        runContext = context;
        Object c = context.getAttribute("connection");
        if (!(c instanceof ConnectionContext)) {
            throw new InfoException("SharePointException", "No SharePoint connection is open for this request.");
        }
        connection = (ConnectionContext) c;
        inputs = context.getRequestParams();
        // The url is read before configure, so a url the caller gave is put back afterwards even
        // when the sign-in dropped it.
        String given = inputs.get("url");
        // the logons of the sign-in go to the connection's URL (and the SAP BI one drops the url)
        ConnectionSettings.configure(context, inputs, connection);
        if (PlatformUtil.isEmpty(given)) {
            String url = serviceUrl(connection.getProperty("URL"));
            // 9 is the length of "$metadata", matched ignoring case. ".../svc/$metadata" gives
            // ".../svc/".
            inputs.put("url", url.toLowerCase().endsWith("$metadata") ? url.substring(0, url.length() - 9) : url);
            // baseurl is only set when the url comes from the connection.
            inputs.put("baseurl", inputs.get("url"));
        } else {
            inputs.put("url", given);
        }
        // A detected version fills in an empty or "auto" odataversion. An explicit version is
        // never replaced.
        if ((PlatformUtil.isEmpty(inputs.get("odataversion")) || "auto".equalsIgnoreCase(inputs.get("odataversion"))) && !PlatformUtil.isEmpty(connection.getProperty("_DetectedODataVersion"))) {
            inputs.put("odataversion", connection.getProperty("_DetectedODataVersion"));
        }
        // SAP handling is on for the SAPBUSINESSONE auth scheme, or when UseCSRFToken parses as
        // true; the default is false.
        sapMode = PlatformUtil.equalsIgnoreCase(connection.getProperty("AuthScheme"), "SAPBUSINESSONE")
            || PlatformUtil.parseBoolean(connection.getProperty("UseCSRFToken"), false);
    }

    /** The OData service URL of a connection URL: kept when it names a service ($metadata or _api), else {url}/_api/. */
    public static String serviceUrl(String url) {
        String u = PlatformUtil.orDefault(url, "").trim();
        // The checks ignore case. A blank URL gives "" rather than "/_api/", and "site/a" gives
        // "site/a/_api/".
        if (u.isEmpty() || u.toLowerCase().endsWith("$metadata") || u.toLowerCase().contains("/_api")) {
            return u;
        }
        return (u.endsWith("/") ? u : u + "/") + "_api/";
    }

    /** Reads the service's $metadata (the connection's URL, or the inputs' url) into the service model. */
    public static Row fetchMetadata(Context context, RequestParams inputs) throws InfoException {
        String url = PlatformUtil.orDefault(inputs.get("url"), "");
        ParamSet in = new ParamSet("_input");
        in.load(inputs.getParams());
        in.set("url", url);
        // A one-element array lets the anonymous Cursor hand the model out, since it can only
        // capture effectively final locals.
        Row[] model = new Row[1];
        context.execute(new Cursor() {
            public void execute(Context ctx) throws ConnectorException {
                ODataClient client = new ODataClient(ctx);
                client.setODataVersion(ctx.getValue("odataversion"));
                client.readFeed(true);
                model[0] = client.getFeed();
            }

            public String getDescription() {
                return "$metadata";
            }
        }, new UserAuth(in));
        // A run that leaves no model is reported as an error instead of returning null.
        if (model[0] == null) {
            throw new InvalidRequestException("The service at " + url + " gave no metadata.");
        }
        return model[0];
    }

    /** The schema of the tables: the Schema input or connection property, else the connection's schema. */
    public static String resolveSchemaName(ConnectionContext connection, RequestParams params) {
        String s = params == null ? null : params.get("schema");
        // An empty schema input counts as none.
        return PlatformUtil.isEmpty(s) ? connection.getSchemaName() : s;
    }

    public static String resolveSchemaName(ConnectionContext connection, ParamSet params) {
        String s = params == null ? null : params.getValue("schema");
        return PlatformUtil.isEmpty(s) ? connection.getSchemaName() : s;
    }

    /** A table name as the tables list shows it: path separators and spaces become '_', the rest is kept. */
    protected String formatTableName(String name) {
        // Only '/' becomes '_'. Spaces inside are kept and only outer ones are trimmed, so "a/b c
        // " gives "a_b c".
        return name == null ? null : name.replace('/', '_').trim();
    }

    /**
     * Keeps what the service told about itself on the connection: its data format (JSON or XML,
     * from the content type, while none was detected yet) and, for SAP services, the CSRF token
     * and the session cookie of its answer.
     */
    protected void recordServiceInfo(boolean sap, ConnectionContext conn, RequestParams params) {
        String type = params.get("contenttype");
        // The first detected format sticks. Any content type containing json means JSON, and
        // everything else means XML.
        if (!PlatformUtil.isEmpty(type) && PlatformUtil.isEmpty(conn.getProperty("_DetectedDataFormat"))) {
            conn.setProperty("_DetectedDataFormat", type.toLowerCase().contains("json") ? "JSON" : "XML");
        }
        if (sap) {
            // A token or cookie is only replaced by a non-empty one, so an answer without them
            // keeps the earlier ones.
            if (!PlatformUtil.isEmpty(params.get("header:x-csrf-token"))) {
                conn.setProperty("_sapcsrftoken", params.get("header:x-csrf-token"));
            }
            if (!PlatformUtil.isEmpty(params.get("header:set-cookie"))) {
                conn.setProperty("_sapcookie", params.get("header:set-cookie"));
            }
        }
    }
}
