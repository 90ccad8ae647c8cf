package SeldaLor;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The state of one script run as the value expressions see it: the named items, the rows that
 * earlier feeds returned (feedResults, keyed by feed), and the lookup of formatters by name
 * through FormatterRegistry. It is also the Context a job runs in: its inputs (with a fallback set,
 * the connection's settings, for names the inputs lack), the output row it fills, the rows it
 * commits (handed to the listener), shared named objects, and the job to run next.
 */
public class RequestContext implements Context, QueryExecutor, OperationRunner {
    /** Built-in namespace of the static functions (named by the descriptor namespace's host); its functions are the formatters. */
    static final String BUILTIN_FUNCTIONS = (NamespaceDecls.BASE.split("\\.")[1] + ".RsbOps").toLowerCase() + ".RSBFunctions";
    /**
     * This is the first segment of BUILTIN_FUNCTIONS, upper-cased, followed by ".FORMATTERS.".
     * NamespaceDecls.BASE must have at least two dot-separated parts, or class initialisation
     * fails on split(...)[1].
     */
    private static final String FORMATTER_PREFIX = BUILTIN_FUNCTIONS.split("\\.")[0].toUpperCase() + ".FORMATTERS.";

    /** Rows of earlier feeds: key → Vector of ParamSet. */
    public Hashtable feedResults = new Hashtable();
    /**
     * Keys are lower-cased on every read and write, so item names are case-insensitive.
     */
    private final Hashtable<String, ParamSet> items = new Hashtable<>();
    /**
     * Formatter instances are cached for the life of this context, keyed by the upper-cased full
     * name.
     */
    private final Hashtable<String, Object> formatters = new Hashtable<>();

    /** How the response is to be written. */
    public final ResponseOptions options = new ResponseOptions();
    private final ResponseContent response = new ResponseContent();

    public RequestContext() {
    }

    /** The response written for the request. */
    public ResponseContent getResponse() {
        return response;
    }

    /** The named item, or null when there is none. */
    public ParamSet getItem(String name) {
        return items.get(name.toLowerCase());
    }

    public ParamSet getNamedSet(String name) {
        return getItem(name);
    }

    /** The named item, created empty when there is none yet. */
    public ParamSet createNamedSet(String name) {
        ParamSet set = getItem(name);
        if (set == null) {
            set = new ParamSet(name);
            items.put(name.toLowerCase(), set);
        }
        return set;
    }

    public void setItem(String name, ParamSet set) {
        items.put(name.toLowerCase(), set);
    }

    public Vector getNames() {
        return new Vector<>(items.keySet());
    }

    /** The formatter of that name ("toupper" or its full name under the formatter prefix); null gives the default. */
    public Function getFunction(String name) throws ConnectorException {
        if (name == null) {
            return new ItemAttributeFunction();
        }
        return (Function) lookup(name, Function.class, "formatter");
    }

    public ValueProvider getValueProvider(String name) throws ConnectorException {
        return (ValueProvider) lookup(name, ValueProvider.class, "item formatter");
    }

    public FeedFormatter getFeedFormatter(String name) throws ConnectorException {
        return (FeedFormatter) lookup(name, FeedFormatter.class, "feed formatter");
    }

    private Object lookup(String name, Class<?> kind, String what) throws ConnectorException {
        // The name is trimmed and upper-cased, so " toupper " and "ToUpper" both become the key
        // FORMATTER_PREFIX + "TOUPPER"; a name that contains a dot is used as it stands.
        String key = name.trim().toUpperCase();
        if (key.indexOf('.') < 0) {
            key = FORMATTER_PREFIX + key;
        }
        Object instance = formatters.get(key);
        if (instance == null) {
            Class<?> cls = FormatterRegistry.getFormatterClass(key);
            if (cls == null) {
                throw new InfoException("rsb:format", "Unknown " + what + " " + name + ".");
            }
            try {
                instance = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new InfoException("rsb:format", "Cannot create the " + what + " " + name + ": " + e, e);
            }
            // The instance is cached before the kind check, so a name of the wrong kind keeps
            // failing the check without being created again.
            formatters.put(key, instance);
        }
        if (!kind.isInstance(instance)) {
            throw new InfoException("rsb:format", name + " is not a " + what + ".");
        }
        return instance;
    }

    /** Calls a static function for its effect. */
    public void callStatic(String className, String functionName, String[] args) throws ConnectorException {
        evaluateStatic(className, functionName, args);
    }

    /**
     * Calls the public static method functionName of the class className with the arguments, as
     * one String[] or as that many String parameters. In the built-in namespace the functions are
     * the formatters, called with the first argument as the value and the rest as parameters.
     */
    public Object evaluateStatic(String className, String functionName, String[] args) throws ConnectorException {
        String[] a = args == null ? new String[0] : args;
        if (BUILTIN_FUNCTIONS.equalsIgnoreCase(className)) {
            // The first argument is the value and the rest are parameters: ["abc","1","2"] gives
            // the value ["abc"] and the parameters ["1","2"].
            String[] rest = new String[Math.max(0, a.length - 1)];
            // Math.min keeps the source index in range when there are no arguments; the value is
            // then [null] and the parameters [].
            System.arraycopy(a, Math.min(1, a.length), rest, 0, rest.length);
            return getFunction(functionName).format(new String[] {a.length > 0 ? a[0] : null}, rest);
        }
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                // As a fallback, the simple name is looked up in this package, so "a.b.Foo" is
                // tried as "SeldaLor.Foo".
                cls = Class.forName("SeldaLor." + className.substring(className.lastIndexOf('.') + 1));
            } catch (ClassNotFoundException e2) {
                throw new InfoException("rsb:call", "Unknown class " + className + ".");
            }
        }
        // The first public static method that matches wins. Names are compared case-insensitively,
        // and getMethods returns methods in no set order.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equalsIgnoreCase(functionName) || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] callArgs = null;
            // A single String[] parameter takes the whole argument array, whatever its length.
            if (types.length == 1 && types[0] == String[].class) {
                callArgs = new Object[] {a};
            } else if (types.length == a.length && java.util.Arrays.stream(types).allMatch(t -> t == String.class)) {
                callArgs = a.clone();
            }
            if (callArgs == null) {
                continue;
            }
            try {
                return m.invoke(null, callArgs);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                // A ConnectorException thrown by the function reaches the caller unwrapped; any
                // other cause is wrapped.
                if (cause instanceof ConnectorException) {
                    throw (ConnectorException) cause;
                }
                throw new InfoException("rsb:call", ErrorFactory.describe(cause), cause);
            } catch (IllegalAccessException e) {
                throw new InfoException("rsb:call", ErrorFactory.describe(e), e);
            }
        }
        throw new InfoException("rsb:call", "No static function " + functionName + " with " + a.length
            + " parameters in " + className + ".");
    }

    // ---- the request being answered (OperationInfo)

    /** How the request is to be answered. */
    public RequestSession session = new RequestSession();
    private int flags;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** True when the flag's bits are set on the request. */
    public boolean hasFlag(int flag) {
        // Every bit of the flag must be set, so a flag of 0 is always true.
        return (flags & flag) == flag;
    }

    /** The request's parameters: its inputs. */
    public ParamSet getParams() {
        return inputs;
    }

    public ParamSet getInputParams() {
        return inputs;
    }

    /** The output row being filled. */
    public ParamSet getOutputParams() {
        return output.getParams();
    }

    /** Commits a copy of the item as a row. */
    public void emit(ParamSet item) throws InfoException {
        // The item is copied, so changes made to it later do not alter the committed row.
        ParamSet copy = new ParamSet(item.getName());
        copy.load(item);
        emitRow(new UserAuth(copy));
    }

    // ---- the running job (Context)

    private ParamSet inputs = new ParamSet("_input");
    private ParamSet fallback;
    private OutputRow output = new OutputRow();
    private RecordListener listener;
    private Cursor nextCursor;
    private final RecordCursor records = new RecordCursor();
    private Hashtable<String, Object> attributes = new Hashtable<>();

    /** A context for one job: its inputs, the settings read when an input is absent, and the receiver of its rows. */
    public RequestContext(ParamSet inputs, ParamSet fallback, RecordListener listener) {
        // With null inputs the job starts from an empty _input set.
        this.inputs = inputs == null ? new ParamSet("_input") : inputs;
        this.fallback = fallback;
        this.listener = listener;
        // Registering the sets as items lets scripts reach them by the names _input and
        // _connection.
        items.put("_input", this.inputs);
        if (fallback != null) {
            items.put("_connection", fallback);
        }
    }

    public ParamSet getInputs() {
        return inputs;
    }

    private Vector values(String name) {
        Vector v = inputs.getValues(name, false);
        // The settings are used only when the inputs give null for the name.
        if (v == null && fallback != null) {
            v = fallback.getValues(name, false);
        }
        return v;
    }

    public String getInput(String name) {
        Vector v = values(name);
        // An empty list reads as null, the same as an absent name.
        return v == null || v.isEmpty() ? null : (String) v.firstElement();
    }

    public int getInputCount(String name) {
        Vector v = values(name);
        return v == null ? 0 : v.size();
    }

    public String getInputAt(String name, int index) {
        Vector v = values(name);
        return v == null || index < 0 || index >= v.size() ? null : (String) v.get(index);
    }

    public String getParameter(String name) { return getInput(name); }

    public String getParam(String name) { return getInput(name); }

    public String getProperty(String name) { return getInput(name); }

    public int getParamCount(String name) { return getInputCount(name); }

    public String getIndexedParam(String name, int index) { return getInputAt(name, index); }

    public void setValue(String name, String value) {
        output.put(name, value);
    }

    public void setColumn(String name, String value) { setValue(name, value); }

    /** The output row being filled. */
    public ParamSet getOutput() {
        return output.getParams();
    }

    public void addRow() throws InfoException {
        ParamSet row = output.toParamSet();
        // The row is taken before the reset, so the next row starts empty.
        output.reset();
        emitRow(new UserAuth(row));
    }

    public void pushItem(String title, String description) throws InfoException {
        if (title != null) {
            output.put("rss:title", title);
        }
        if (description != null) {
            output.put("rss:description", description);
        }
        // A row is always emitted, even when both title and description are null.
        addRow();
    }

    public void setOutputValue(String title, String description) throws InfoException { pushItem(title, description); }

    private void emitRow(RequestParams row) throws InfoException {
        if (listener != null) {
            listener.onRecord(row);
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name.toLowerCase());
    }

    public void setAttribute(String name, Object value) {
        // A null value removes the name, because Hashtable rejects null values.
        if (value == null) {
            attributes.remove(name.toLowerCase());
        } else {
            attributes.put(name.toLowerCase(), value);
        }
    }

    public void setCursor(Cursor next) {
        nextCursor = next;
    }

    public RecordCursor getCursor() {
        return records;
    }

    public void flushCursor() throws InfoException {
        for (AuthSettings record : records.take()) {
            emitRow(record);
        }
    }

    /** Runs the job, then each job it names with setCursor, then commits the records left in the buffer. */
    public void run(Cursor cursor) throws InfoException {
        Cursor current = cursor;
        while (current != null) {
            // This is cleared before each job, so a job that never calls setCursor ends the chain.
            nextCursor = null;
            try {
                current.execute(this);
            } catch (InfoException e) {
                throw e;
            } catch (ConnectorException e) {
                // Connector failures other than InfoException are wrapped, so run throws only
                // InfoException.
                throw new InfoException("SharePointException", e.getMessage(), e);
            }
            current = nextCursor;
        }
        // Buffered records are committed only after the whole chain has run; a failing job leaves
        // them uncommitted.
        flushCursor();
    }

    /** Runs a job with the given inputs in a context of its own (sharing the named objects), each row going to the listener. */
    public void run(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException {
        // the connection's settings as they are now: a job may have changed them (the _subsite)
        Object connection = attributes.get("connection");
        ParamSet settings = connection instanceof ConnectionContext ? ((ConnectionContext) connection).getSettings() : fallback;
        RequestContext child = new RequestContext(params == null ? new ParamSet("_input") : params.getParams(), settings, rows);
        // The child shares the attribute table itself, so objects a job sets are visible here as
        // well.
        child.attributes = attributes;
        // a query handed to the job as this job's "query" value (QueryEncoder) is that job's "query" object
        String handed = output.getParams().getValue("query");
        if (handed != null) {
            // The handed query is taken out of the output row, so it is not emitted as a column.
            output.getParams().remove("query");
            // The child gets a copy of the table, so its "query" object and any store created for
            // it stay out of this context.
            child.attributes = new Hashtable<>(attributes);
            child.attributes.put("query", QueryEncoder.parse(handed, connection instanceof DateContext ? (DateContext) connection : null));
            // A new store is made only when none is present, and it is closed even if the job
            // fails.
            if (!(attributes.get("statestore") instanceof StateStore)) {
                // the readers count the rows of the query's pages here
                StateStore store = new StateStore();
                child.attributes.put("statestore", store);
                try {
                    child.run(cursor);
                } finally {
                    store.close();
                }
                return;
            }
        }
        child.run(cursor);
    }

    public void execute(Cursor cursor, RequestParams params, ParamSource rows) throws InfoException {
        run(cursor, params, rows::addParams);
    }

    public void execute(Cursor cursor, RequestParams params, TableProvider columns) throws InfoException {
        // Rows that are already AuthSettings are passed through; any other row is wrapped around
        // its parameters.
        run(cursor, params, r -> columns.addColumn(r instanceof AuthSettings ? (AuthSettings) r : new UserAuth(r.getParams())));
    }

    /** Runs a job like run, then records in the caller's OperationCall (the "lastcall" object) how many rows it gave. */
    public void dispatch(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException {
        OperationCall call = new OperationCall();
        run(cursor, params, row -> {
            call.addRow(row);
            rows.onRecord(row);
        });
        Object last = getAttribute("lastcall");
        // The count is recorded only when the caller set a "lastcall" OperationCall.
        if (last instanceof OperationCall) {
            ((OperationCall) last).setResult(call);
        }
    }

    // ---- the names the OData and HTTP jobs use

    public String getValue(String name) { return getInput(name); }

    public int getCount(String name) { return getInputCount(name); }

    public String getValueAt(String name, int index) { return getInputAt(name, index); }

    /** A named object: an attribute, else the item of that name. */
    public Object getObject(String name) {
        Object o = getAttribute(name);
        return o != null ? o : getItem(name);
    }

    public AuthSettings getSettings() {
        ParamSet all = new ParamSet("settings");
        all.load(fallback);
        // Inputs are loaded last, so they override connection settings of the same name.
        all.load(inputs);
        return new UserAuth(all);
    }

    public AuthSettings getConnection() { return getSettings(); }

    public AuthSettings getConnectionSettings() { return getSettings(); }

    /** The settings with the connection's site URL as url, for requests to paths of the site. */
    public AuthSettings getUri() {
        AuthSettings s = getSettings();
        // siteurl is preferred over URL. Without either, url is left as the settings give it.
        String site = fallback == null ? null : PlatformUtil.coalesce(fallback.getValue("siteurl"), fallback.getValue("URL"));
        if (!PlatformUtil.isEmpty(site)) {
            s.set("url", site);
        }
        return s;
    }

    public RequestParams getRequestParams() {
        ParamSet copy = new ParamSet("_input");
        copy.load(inputs);
        return new UserAuth(copy);
    }

    public AuthSettings createSettings() {
        return SettingsFactory.create();
    }

    public void setOutput(String name, String value) {
        // A trailing "#" appends a value instead of replacing one: "tag#" adds to "tag". The row
        // is marked modified so that complete emits it.
        if (name != null && name.endsWith("#")) {
            output.getParams().addValue(name.substring(0, name.length() - 1), value);
            output.setModified(true);
        } else {
            setValue(name, value);
        }
    }

    public OutputRow getRow() { return output; }

    public OutputRow getCurrentRow() { return output; }

    public OutputRow getColumnMapping() { return output; }

    public void pushRow() throws InfoException { addRow(); }

    public void emitRow() throws InfoException { addRow(); }

    public void complete() throws InfoException {
        // Only a row that was changed is emitted, so an untouched row is not committed.
        if (output.isModified()) {
            addRow();
        }
    }

    public RequestParams[] execute(Cursor cursor, RequestParams params) throws InfoException {
        java.util.List<RequestParams> rows = new java.util.ArrayList<>();
        run(cursor, params, rows::add);
        return rows.toArray(new RequestParams[0]);
    }

    public void runOperation(Cursor cursor, RequestParams params, RowProcessor rows) throws InfoException {
        run(cursor, params, rows);
    }

    // ---- a call of an endpoint's script (RsbConnectionManager.buildCaller)

    /** The call type of an event's context, which answers no HTTP request. */
    public static final int EVENT_CALL = 8;
    /** The item of the request's "data:" values (data:httpmethod, data:useragent). */
    static final String DATA_ITEM = "_data";

    /** The settings of the call. */
    public final CallerSettings settings = new CallerSettings();
    private RsbConnectionManager manager;
    private ConnectionHost host;
    private OutputStream out;
    private OutputStream err;
    private RequestLogger logger;
    private int callType;

    /**
     * The context of a call of the manager's endpoint: its script runs against the host's
     * connection, writes its items to out and its errors to err, and logs to the logger (each may
     * be null).
     */
    public RequestContext(RsbConnectionManager manager, ConnectionHost host, OutputStream out, OutputStream err,
        RequestLogger logger, int callType) {
        // This starts with an empty _input and no fallback; commit supplies the connection's
        // settings.
        this(null, null, null);
        this.manager = manager;
        this.host = host;
        this.out = out;
        this.err = err;
        this.logger = logger;
        this.callType = callType;
        // _meta and _data exist from the start, so scripts can read them before anything sets
        // them.
        createNamedSet("_meta");
        createNamedSet(DATA_ITEM);
        if (host != null) {
            setAttribute("connection", host);
        }
    }

    public RsbConnectionManager getManager() { return manager; }

    public OutputStream getOut() { return out; }

    public OutputStream getErr() { return err; }

    public RequestLogger getLogger() { return logger; }

    public int getCallType() { return callType; }

    /** The item of the request's "data:" values. */
    public ParamSet getDataItem() {
        return createNamedSet(DATA_ITEM);
    }

    /** The resource called: the last part of the manager's endpoint ("orders.rsb"), or "". */
    public String getResource() {
        String url = manager == null ? null : manager.getEndpointUrl();
        if (PlatformUtil.isEmpty(url)) {
            return "";
        }
        // Backslashes, the query and trailing slashes are removed: "api\orders.rsb/?x=1" gives
        // "orders.rsb".
        String path = url.replace('\\', '/');
        int q = path.indexOf('?');
        path = q < 0 ? path : path.substring(0, q);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Gives the script's jobs the stream as the named object ("stream:file"). */
    public void setInputStream(String name, InputStream stream) {
        setAttribute(name, stream);
    }

    public void setOutputStream(String name, OutputStream stream) {
        setAttribute(name, stream);
    }

    /**
     * Makes the call ready to run: the "data:" values join the inputs, and the _connection item
     * becomes the host's settings with the call's proxy and TLS settings over them.
     */
    public void commit() {
        ParamSet data = getDataItem();
        for (String name : data.names()) {
            // Each "data:" value replaces an input of the same name.
            inputs.setList(name, data.getValues(name, true));
        }
        // The set is rebuilt from the host's current settings on every commit, with the call's
        // settings applied last so they win.
        ParamSet connection = new ParamSet("_connection");
        if (host != null) {
            connection.load(host.getSettings());
        }
        settings.applyTo(connection);
        // The fallback and the _connection item both point to the new set.
        fallback = connection;
        items.put("_connection", connection);
    }
}
