package SeldaLor;

import java.util.Vector;

/**
 * Base of the jobs that describe a table: the connection (dataSource), the request properties
 * (the connection's settings and the job's inputs), the raw column records, and the builder of
 * the rows the job commits.
 */
public abstract class MetadataTable {
    protected Context context;
    protected ConnectionContext dataSource;
    protected AuthSettings properties;
    protected Vector columns = new Vector();
    protected RowBuilder builder;
    /** The connection (dataSource) under the name the view listings use. */
    protected ConnectionContext connection;
    /** The rows a listing fills through the output row's value vector. */
    protected Rows rows;
    protected String serviceUrl;

    protected void initialize(Context context) throws InfoException {
        this.context = context;
        Object connection = context.getAttribute("connection");
        // Anything other than a ConnectionContext under "connection", including nothing, fails the
        // request here.
        if (!(connection instanceof ConnectionContext)) {
            throw new InfoException("SharePointException", "No SharePoint connection is open for this request.");
        }
        dataSource = (ConnectionContext) connection;
        properties = new UserAuth(new ParamSet("properties"));
        // Connection settings load before the request inputs; only a RequestContext supplies
        // inputs.
        properties.getParams().load(dataSource.getSettings());
        if (context instanceof RequestContext) {
            properties.getParams().load(((RequestContext) context).getInputs());
        }
        builder = new RowBuilder(context);
        // connection and dataSource name the same object; reassign both together.
        this.connection = dataSource;
        rows = new Rows(context);
    }

    /** A table name as the listings show it: characters other than letters, digits, '_' and ' ' become '_'. */
    protected String escapeName(String name) {
        // Null stays null. Example: "Sales-Q1.v2" becomes "Sales_Q1_v2". Letters and digits of any
        // script are kept.
        return name == null ? null : name.replaceAll("[^\\p{L}\\p{N}_ ]", "_");
    }

    /** The schema of the listed tables: the Schema property of the request, else the connection's. */
    public static String resolveSchema(ConnectionContext connection, AuthSettings properties) {
        String s = properties == null ? null : properties.get("schema");
        // No properties, an empty value, or one equal to the connection's Schema property ignoring
        // case gives connection.getSchemaName(). Otherwise the request's value wins.
        return PlatformUtil.isEmpty(s) || s.equalsIgnoreCase(connection.getProperty("Schema")) ? connection.getSchemaName() : s;
    }

    /** The output row of the context, filled by its value vector, and its commit. */
    public static class Rows {
        private final Context context;

        public Rows(Context context) {
            this.context = context;
        }

        public OutputRow currentRow() {
            return context.getRow();
        }

        public void commitRow() throws InfoException {
            context.addRow();
        }
    }

    /** Makes records and commits them as rows of the job. */
    public static class RowBuilder {
        private final Context context;
        private AuthSettings row;

        public RowBuilder(Context context) {
            this.context = context;
        }

        public AuthSettings createColumn() {
            return SettingsFactory.create();
        }

        /** Starts the row that commitRow commits. */
        public AuthSettings newRow() {
            row = SettingsFactory.create();
            return row;
        }

        public void commitRow() throws InfoException {
            // Needs newRow since the last commit, because row is cleared afterwards.
            ParamSet values = row.getParams();
            for (Object n : values.names()) {
                // Every named value is set on the context before addRow commits them.
                context.setValue((String) n, values.getValue((String) n));
            }
            context.addRow();
            row = null;
        }
    }
}
