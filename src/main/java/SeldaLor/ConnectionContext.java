package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The program's SharePoint connection, opened from a connection string
 * ("URL=...;User=...;Password=...;AuthScheme=Basic;Schema=SOAP"). Properties not given take their
 * defaults from the property table (SharePointNames). The connection runs the scripts of its
 * schema (ScriptCatalog) with its settings: sys_tables gives the tables, sys_tablecolumns a
 * table's columns, and the other scripts the data and the stored procedures.
 * It is the engine's connection context (DateContext) with its data source (SharePointDataSource),
 * and the SharePointService the other parts of the program ask for lists, items, folders,
 * attachments, roles and sub-sites.
 */
public class ConnectionContext implements BaseConnection, DateContext, ConnectionHost, ConnectionProperties {
    private static final int STRIDE = 19;
    private final TreeMap<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final TreeMap<String, String> given = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private ScriptCatalog scripts;
    private ListMetadata tables;
    private final TreeMap<String, Column[]> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<TypeHandler> handlers = new ArrayList<>();
    private final List<RequestHeader> headers = new ArrayList<>();
    private SharePointDataSource dataSource;
    private ExecModel engine;
    private final String connectionString;
    private final String connectionId = "C" + java.util.UUID.randomUUID().toString().substring(0, 8);
    private final CacheManager cacheManager = new CacheManager();
    /** The most rows a statement returns (MaxRows); 0 or less for no limit. */
    public int rowLimit;

    public ConnectionContext(String connectionString) throws InfoException {
        this.connectionString = connectionString;
        String[] names = new SharePointNames().getNames();
        for (int i = 0; i + STRIDE <= names.length; i += STRIDE) {
            properties.put(names[i], names[i + 3]);
        }
        for (Map.Entry<String, String> e : parseConnectionString(connectionString).entrySet()) {
            properties.put(e.getKey(), e.getValue());
            given.put(e.getKey(), e.getValue());
        }
        // the newest OAuth tokens, saved by an earlier session at OAuthSettingsLocation, win over the string's
        for (Map.Entry<Object, Object> e : TokenProvider.savedSettings(getProperty("InitiateOAuth"), getProperty("OAuthSettingsLocation")).entrySet()) {
            setProperty((String) e.getKey(), (String) e.getValue());
        }
        rowLimit = getIntProperty("MaxRows", -1);
    }

    /** "a=1; b='x;y'; c=\"z\"" as an ordered map; quotes keep separators in a value. */
    public static Map<String, String> parseConnectionString(String text) throws InfoException {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        String s = text == null ? "" : text;
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            int semi = s.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                if (!s.substring(i, semi < 0 ? s.length() : semi).trim().isEmpty()) {
                    throw new InfoException("SharePointException", "The connection string has a part without '=': " + s.substring(i, semi < 0 ? s.length() : semi).trim());
                }
                i = semi < 0 ? s.length() : semi + 1;
                continue;
            }
            String name = s.substring(i, eq).trim();
            int v = eq + 1;
            while (v < s.length() && s.charAt(v) == ' ') {
                v++;
            }
            String value;
            if (v < s.length() && (s.charAt(v) == '\'' || s.charAt(v) == '"')) {
                int end = s.indexOf(s.charAt(v), v + 1);
                if (end < 0) {
                    throw new InfoException("SharePointException", "The value of " + name + " has no closing quote.");
                }
                value = s.substring(v + 1, end);
                semi = s.indexOf(';', end);
            } else {
                semi = s.indexOf(';', v);
                value = s.substring(v, semi < 0 ? s.length() : semi).trim();
            }
            out.put(name, value);
            i = semi < 0 ? s.length() : semi + 1;
        }
        return out;
    }

    /** The property's value (given, or its default), or null for an unknown name. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getSetting(String name) { return getProperty(name); }

    public String get(String name) { return getProperty(name); }

    public void setProperty(String name, String value) {
        properties.put(name, value);
        given.put(name, value);
        if (name.equalsIgnoreCase("URL") || name.equalsIgnoreCase("ShowVersionViews") || name.equalsIgnoreCase("Schema")) {
            refresh();
            scripts = null;
        }
    }

    public void set(String name, String value) { setProperty(name, value); }

    public boolean getBoolean(String name) {
        return PlatformUtil.parseBoolean(getProperty(name), false);
    }

    public boolean getBoolean(String name, boolean def) {
        return PlatformUtil.parseBoolean(getProperty(name), def);
    }

    public boolean getBooleanProperty(String name, boolean def) { return getBoolean(name, def); }

    public int getIntProperty(String name, int def) {
        return PlatformUtil.parseInt(getProperty(name), def);
    }

    public String getCatalogName() {
        return "SharePoint";
    }

    public String getSchemaName() {
        return PlatformUtil.orDefault(getProperty("Schema"), "SOAP");
    }

    public String getCatalog() { return getCatalogName(); }

    /** The database of the connection: its catalog, where the temp tables of its statements are read. */
    public Database getDatabase() { return new Database(null, getCatalogName(), getConnectionString(), null); }

    /** A connection on this context for statements that read its temp tables. */
    public Connection getConnection() { return new PassthroughConnection(this, null); }

    public String getSchema() { return getSchemaName(); }

    public String getSiteUrl() {
        return getProperty("URL");
    }

    public String getUserName() {
        return getProperty("User");
    }

    /**
     * The settings the scripts and their jobs read as the _connection item: every property by
     * its name, and the input names the SOAP jobs use (siteurl, user, password, authscheme,
     * edition, timeout, ...).
     */
    public ParamSet getSettings() {
        if (!PlatformUtil.isEmpty(getProperty("Logfile"))) {
            // the jobs write to the log at the connection's verbosity
            LogManager.getLog(getProperty("Logfile")).setVerbosity(PlatformUtil.toInt(getProperty("Verbosity"), 1));
        }
        ParamSet s = new ParamSet("_connection");
        for (Map.Entry<String, String> e : properties.entrySet()) {
            s.set(e.getKey(), e.getValue());
        }
        s.set("siteurl", getProperty("URL"));
        s.set("user", getProperty("User"));
        s.set("password", getProperty("Password"));
        s.set("authscheme", getProperty("AuthScheme"));
        s.set("edition", PlatformUtil.orDefault(getProperty("SharePointEdition"), "").replace(" ", "").toLowerCase());
        s.set("timeout", getProperty("Timeout"));
        s.set("ssodomain", getProperty("SSODomain"));
        s.set("usesso", getProperty("UseSSO"));
        s.set("pagesize", getProperty("Pagesize"));
        s.set("kerberosrealm", getProperty("KerberosRealm"));
        s.set("kerberoskdc", getProperty("KerberosKDC"));
        s.set("kerberosspn", getProperty("KerberosSPN"));
        s.set("firewall_server", getProperty("FirewallServer"));
        s.set("firewall_port", getProperty("FirewallPort"));
        s.set("firewall_user", getProperty("FirewallUser"));
        s.set("firewall_password", getProperty("FirewallPassword"));
        s.set("firewall_type", getProperty("FirewallType"));
        s.set("proxy_server", getProperty("ProxyServer"));
        s.set("proxy_port", getProperty("ProxyPort"));
        s.set("proxy_user", getProperty("ProxyUser"));
        s.set("proxy_password", getProperty("ProxyPassword"));
        s.set("proxy_authscheme", getProperty("ProxyAuthScheme"));
        s.set("proxy_ssltype", getProperty("ProxySSLType"));
        s.set("proxy_auto", getProperty("ProxyAutoDetect"));
        s.set("proxy_exceptions", getProperty("ProxyExceptions"));
        s.set("accesstoken", getProperty("AccessToken"));
        s.set("cookies", PlatformUtil.coalesce(getProperty("AuthCookie"), getProperty("_ssoCookie")));
        if (!PlatformUtil.isEmpty(getProperty("STSURL"))) {
            // the SOAP clients' SharePoint Online sign-in asks this security token service
            s.addValue("internalconfig", "STSURL=" + getProperty("STSURL"));
        }
        if (PlatformUtil.contains(new String[] {"ADFS", "OKTA", "OneLogin", "PingFederate"}, getProperty("AuthScheme"))) {
            // and with these schemes it signs the user in through the identity provider first
            s.addValue("internalconfig", "SSOProvider=" + getProperty("AuthScheme"));
            s.addValue("internalconfig", "SSOLoginUrl=" + PlatformUtil.orDefault(getProperty("SSOLoginURL"), ""));
            s.addValue("internalconfig", "SSOProperties=" + PlatformUtil.orDefault(getProperty("SSOProperties"), ""));
        }
        return s;
    }

    private ScriptCatalog scripts() throws InfoException {
        if (scripts == null) {
            try {
                scripts = ScriptCatalog.forProvider(getSchemaName());
            } catch (InfoException e) {
                throw e;
            } catch (ConnectorException e) {
                throw new InfoException("SharePointException", e.getMessage(), e);
            }
        }
        return scripts;
    }

    /**
     * Runs a script of the connection's schema ("SYS_TABLES.RSD") for the method with the inputs
     * and returns the items it pushes. The objects (the parsed query, ...) are given to its jobs
     * with this connection as "connection".
     */
    public List<ParamSet> runScript(String name, String method, ParamSet inputs, Map<String, Object> objects) throws InfoException {
        String text = scripts().getScript(name);
        if (text == null) {
            throw new InfoException("SharePointException", "The " + getSchemaName() + " schema has no script " + name + ".");
        }
        Map<String, Object> all = new HashMap<>();
        if (objects != null) {
            all.putAll(objects);
        }
        all.put("connection", this);
        List<ParamSet> rows = new ArrayList<>();
        if ("REST".equalsIgnoreCase(getSchemaName()) && SharePointAuth.isSsoEnabled(this) && PlatformUtil.isEmpty(getProperty("_ssoCookie"))
            && !PlatformUtil.orDefault(getProperty("SharePointEdition"), "").replace(" ", "").equalsIgnoreCase("SharePointOnPremise")) {
            // SharePoint Online's sign-in through the identity provider (kept as _ssoCookie) comes before the script's first request
            RequestContext rc = new RequestContext(null, getSettings(), null);
            OAuthAuthenticator.configure(this, rc, rc.getSettings());
        }
        new ScriptEngine(text).run(method, inputs == null ? new ParamSet("_input") : inputs, getSettings(), all, r -> rows.add(r.getParams()));
        return rows;
    }

    /**
     * The stored procedures of the connection's schema: its .RSB scripts, with the attributes of
     * their rsb:info (title, description, other:*). A name, when given, keeps only that one.
     */
    public List<ProcedureInfo> getProcedures(String catalog, String schema, String name) throws InfoException {
        List<ProcedureInfo> out = new ArrayList<>();
        for (String script : scripts().getScriptNames()) {
            if (!script.toUpperCase().endsWith(".RSB")) {
                continue;
            }
            ScriptNode info = new ScriptEngine(scripts().getScript(script)).getInfoNode();
            String title = info == null || PlatformUtil.isEmpty(info.get("title")) ? script.substring(0, script.length() - 4) : info.get("title");
            if (name != null && !name.equalsIgnoreCase(title)) {
                continue;
            }
            ProcedureInfo p = new ProcedureInfo(title);
            if (info != null) {
                for (String[] a : info.attributes) {
                    p.setAttribute(a[0], a[1]);
                }
            }
            out.add(p);
        }
        return out;
    }

    /** The .RSB script of the stored procedure of that name (its rsb:info title or its file name), or null when there is none. */
    public String getProcedureScript(String name) throws InfoException {
        for (String script : scripts().getScriptNames()) {
            if (script.toUpperCase().endsWith(".RSB")) {
                ScriptNode info = new ScriptEngine(scripts().getScript(script)).getInfoNode();
                if (script.substring(0, script.length() - 4).equalsIgnoreCase(name) || (info != null && name.equalsIgnoreCase(info.get("title")))) {
                    return script;
                }
            }
        }
        return null;
    }

    /** The names of a procedure script's inputs (without a trailing '#'), in the order its rsb:info declares them. */
    public List<String> getProcedureInputs(String script) throws InfoException {
        List<String> out = new ArrayList<>();
        for (ScriptNode input : new ScriptEngine(scripts().getScript(script)).getInfoElements("input")) {
            String n = PlatformUtil.orDefault(input.get("name"), "");
            out.add(n.endsWith("#") ? n.substring(0, n.length() - 1) : n);
        }
        return out;
    }

    /** The connection's log (Logfile, at Verbosity), or null when it has none; it is also the DateContext's Logger. */
    public ConnectionLogger getLogger() {
        String file = getProperty("Logfile");
        return PlatformUtil.isEmpty(file) ? null : new ConnectionLogger(file, PlatformUtil.parseInt(getProperty("Verbosity"), 1));
    }

    /**
     * The tables of the site (sys_tables), read once and kept until the URL changes, and the
     * schema's table scripts (Users, Views, ...: an .RSD whose rsb:info title is neither a system
     * table's nor internal) under their titles, each with its script ("script").
     */
    public ListMetadata getListMetadata() throws InfoException {
        if (tables == null) {
            ListMetadata t = new ListMetadata();
            for (ParamSet row : runScript("SYS_TABLES.RSD", "GET", null, null)) {
                t.add(row.getValue("TableName"), row);
            }
            for (String script : scripts().getScriptNames()) {
                ScriptNode info = script.toUpperCase().endsWith(".RSD") ? new ScriptEngine(scripts().getScript(script)).getInfoNode() : null;
                String title = info == null ? null : info.get("title");
                if (title != null && !title.toLowerCase().startsWith("sys_") && !PlatformUtil.parseBoolean(info.get("other:isinternal"), false)
                    && !t.contains(title)) {
                    ParamSet row = new ParamSet("table");
                    row.set("TableName", title);
                    row.set("TableType", "TABLE");
                    row.set("Description", info.get("description"));
                    row.set("script", script);
                    t.add(title, row);
                }
            }
            tables = t;
        }
        return tables;
    }

    /**
     * The .RSD script that is the table: a table script (see getListMetadata), or a system table
     * (sys_tables, sys_tablecolumns, ...; sys_data aside) by its title; null for a list of the site.
     */
    public String getTableScript(String table) throws InfoException {
        if (getListMetadata().contains(table)) {
            return getListMetadata().getProperty(table, "script");
        }
        for (String script : scripts().getScriptNames()) {
            ScriptNode info = script.toUpperCase().endsWith(".RSD") && !script.equalsIgnoreCase("SYS_DATA.RSD")
                ? new ScriptEngine(scripts().getScript(script)).getInfoNode() : null;
            if (info != null && table != null && table.toLowerCase().startsWith("sys_") && table.equalsIgnoreCase(info.get("title"))) {
                return script;
            }
        }
        return null;
    }

    /** Opens the connection (its tables are read once) and gives the metadata of its tables; the names are those of the table asked about. */
    public TableMetadata connect(String catalog, String schema, String table) throws InfoException {
        return getListMetadata();
    }

    /** The metadata of the site's tables; the name arguments are those of the table asked about. */
    public TableMetadata getTableMetadata(String catalog, String schema, String table, boolean refresh) throws InfoException {
        return getListMetadata();
    }

    public TableCatalog getTableCatalog(String catalog, String schema, String table, boolean refresh) throws InfoException {
        return getListMetadata();
    }

    public ListMetadata getListMetadata(String catalog, String schema, String table) throws InfoException {
        return getListMetadata();
    }

    /** The names of the site's tables; a failure to read them is thrown unchecked (WrappedException). */
    public List<String> getListNames() {
        try {
            return getListMetadata().getTableNames();
        } catch (InfoException e) {
            throw new WrappedException(e);
        }
    }

    /** The columns of a table (sys_tablecolumns): ColumnName, DataTypeName, IsKey, IsReadOnly, IsNullable, ... */
    public List<ParamSet> getColumns(String table) throws InfoException {
        String script = getTableScript(table);
        if (script != null) {
            return scriptColumns(script);
        }
        if (!getListMetadata().contains(table)) {
            throw new InfoException("SharePointException", "The table " + table + " does not exist.");
        }
        ParamSet in = new ParamSet("_input");
        in.set("TableName", table);
        return runScript("SYS_TABLECOLUMNS.RSD", "GET", in, null);
    }

    /**
     * The columns of a table script, as sys_tablecolumns gives them: the attrs of its rsb:info,
     * then its inputs (a trailing '#' dropped from a name), with xs:type, key, readonly and desc.
     */
    private List<ParamSet> scriptColumns(String script) throws InfoException {
        ScriptEngine engine = new ScriptEngine(scripts().getScript(script));
        List<ParamSet> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String kind : new String[] {"attr", "input"}) {
            for (ScriptNode e : engine.getInfoElements(kind)) {
                String name = PlatformUtil.orDefault(e.get("name"), "").replace("#", "");
                if (name.isEmpty() || name.equals("*") || !seen.add(name)) {
                    continue;
                }
                ParamSet c = new ParamSet("column");
                c.set("ColumnName", name);
                c.set("DataTypeName", PlatformUtil.orDefault(e.get("xs:type"), "string"));
                c.set("IsKey", PlatformUtil.orDefault(e.get("key"), "false"));
                c.set("IsReadOnly", PlatformUtil.orDefault(e.get("readonly"), "false"));
                c.set("Description", PlatformUtil.orDefault(e.get("desc"), PlatformUtil.orDefault(e.get("description"), "")));
                out.add(c);
            }
        }
        return out;
    }

    private BatchResult lastResult;
    /** The id of the item this connection's last INSERT added: SCOPE_IDENTITY(). */
    private Object lastIdentity;

    public Object getLastIdentity() {
        return lastIdentity;
    }

    void setLastIdentity(Object id) {
        lastIdentity = id;
    }

    /** Keeps the outcome of the last write (sys_identity). */
    public void setLastResult(BatchResult result) {
        lastResult = result;
    }

    public BatchResult getLastResult() {
        return lastResult;
    }

    /** Forgets the tables and columns read, so they are read again. */
    public void refresh() {
        tables = null;
        columns.clear();
    }

    public TableMetadata getTableMeta(String catalog, String schema, String table, boolean refresh) throws InfoException {
        return getListMetadata();
    }

    /** True for a list of 4950 items or more on SharePoint Online, which the site reads only in the order of its index. */
    public boolean isLargeList(String table) throws InfoException {
        String edition = PlatformUtil.orDefault(getProperty("SharePointEdition"), "").replace(" ", "").toLowerCase();
        return (edition.equals("sharepointonline") || edition.equals("online"))
            && PlatformUtil.toInt(getListMetadata().getProperty(table, "itemcount"), 0) >= 4950;
    }

    /**
     * The columns of a table as engine columns (read once): the display name (also the column's
     * value), the SQL type of DataTypeName, key, read-only and nullable flags, the size, and the
     * properties internalcolumnname, other:datasourcedatatype, filterable and description.
     */
    public Column[] getTableColumns(String table) throws InfoException {
        Column[] cached = columns.get(table);
        if (cached != null) {
            return cached;
        }
        List<ParamSet> rows = getColumns(table);
        Column[] out = new Column[rows.size()];
        for (int i = 0; i < out.length; i++) {
            ParamSet r = rows.get(i);
            String name = r.getValue("ColumnName");
            int type = TypeNames.toSqlType(r.getValue("DataTypeName"));
            Column c = new Column(i + 1, getCatalogName(), getSchemaName(), table, table, name, name, type, 0,
                PlatformUtil.toInt(r.getValue("ColumnSize"), 0), 0, 0, false,
                PlatformUtil.parseBoolean(r.getValue("IsKey"), false), PlatformUtil.parseBoolean(r.getValue("IsReadOnly"), false),
                PlatformUtil.parseBoolean(r.getValue("IsNullable"), true), true, true,
                PlatformUtil.parseBoolean(r.getValue("hidden"), false), null, r.getValue("Description"), null);
            c.setTypeName(r.getValue("DataTypeName"));
            c.setValue(name);
            for (String key : new String[] {"internalcolumnname", "other:datasourcedatatype", "filterable", "other:displayname",
                "other:internaldatatype", "other:parentcolumn", "other:reflectvalue", "other:iscollection", "other:entitytype"}) {
                if (r.getValue(key) != null) {
                    c.setProperty(key, r.getValue(key));
                }
            }
            out[i] = c;
        }
        columns.put(table, out);
        return out;
    }

    // ---- the engine's connection context

    /** The data source of the connection, which the engine runs its queries against. */
    public SharePointDataSource getDataSource() {
        if (dataSource == null) {
            dataSource = new SharePointDataSource(this);
        }
        return dataSource;
    }

    public Evaluator getEvaluator() {
        return getDataSource();
    }

    /** The engine over the connection's data source. */
    public ExecModel getEngine() {
        if (engine == null) {
            engine = new ExecModel(this, getDataSource());
        }
        return engine;
    }

    /** Runs one SQL statement through the engine; the parameters are those of ?, @1, @2 ... */
    public Table executeQuery(String sql, Object... parameters) throws Exception {
        ParamList p = new ParamList();
        for (int i = 0; i < parameters.length; i++) {
            p.add(new Param(String.valueOf(i + 1), ValueConverter.sqlTypeOf(parameters[i]), parameters[i]));
        }
        ExecModel model = getEngine();
        return model.executeQuery(model.createCommand(new Command(SqlSource.fromSql(sql), 1)), p, 0);
    }

    public void addHandler(TypeHandler handler) {
        handlers.add(handler);
    }

    public List<TypeHandler> getHandlers() {
        return handlers;
    }

    // ---- SharePointService

    /** A SOAP client of that kind set up from the connection's settings and headers, for the site given (or the connection's). */
    private <T extends SoapClient> T client(T client, String siteUrl) throws InfoException {
        ParamSet settings = getSettings();
        if (!PlatformUtil.isEmpty(siteUrl)) {
            settings.set("siteurl", siteUrl);
        }
        SharePointSettings.configureConnection(new RequestContext(null, settings, null), client);
        for (RequestHeader h : headers) {
            client.addHeader(h.getName(), h.getValue());
        }
        return client;
    }

    private static Exception failure(WrappedProtocolException e) {
        return new InvalidRequestException(e);
    }

    /** The site's lists (not the version views nor the table scripts): the name, with the internal name, id, template and default view URL. */
    public StringListValue[] getLists() throws Exception {
        TableMetadata meta = getListMetadata();
        List<StringListValue> out = new ArrayList<>();
        for (String t : meta.getTableNames()) {
            if (!PlatformUtil.parseBoolean(meta.getProperty(t, "isversionview"), false) && meta.getProperty(t, "script") == null) {
                List<String> values = new ArrayList<>();
                for (String key : new String[] {"internaltablename", "originaltableid", "basetemplate", "defaultviewurl"}) {
                    values.add(meta.getProperty(t, key));
                }
                out.add(new StringListValue(t, values));
            }
        }
        return out.toArray(new StringListValue[0]);
    }

    /** The rows of GetListItems as records, each field without its "ows_" prefix. */
    private DataRecord[] listItems(String siteUrl, String listName, String query, String fields, String rowLimit, String options) throws Exception {
        ListItems items = client(new ListItems((RowListener) null), siteUrl);
        items.setListName(listName);
        items.setQuery(query);
        if (!PlatformUtil.isEmpty(fields)) {
            items.addParameter("IncludedFields=" + fields);
        }
        if (!PlatformUtil.isEmpty(rowLimit)) {
            items.addParameter("RowLimit=" + rowLimit);
        }
        if (!PlatformUtil.isEmpty(options)) {
            items.addParameter("QueryOptions=" + options);
        }
        try {
            items.execute();
        } catch (WrappedProtocolException e) {
            throw failure(e);
        }
        DataRecord[] out = new DataRecord[items.getRowCount()];
        for (int r = 0; r < out.length; r++) {
            out[r] = new DataRecord();
            NamedNodeMap attrs = items.getRow(r).getAttributes();
            for (int c = 0; c < attrs.getLength(); c++) {
                String name = attrs.item(c).getNodeName();
                out[r].setValue(name.startsWith("ows_") ? name.substring(4) : name, attrs.item(c).getNodeValue());
            }
        }
        return out;
    }

    private static String afterId(String value) {
        int i = value == null ? -1 : value.indexOf(";#");
        return i < 0 ? value : value.substring(i + 2);
    }

    /** The folders of a list or library, in all its sub-folders. */
    public Folder[] getFolders(String listName) throws Exception {
        DataRecord[] rows = listItems(null, listName,
            "<Where><Eq><FieldRef Name=\"FSObjType\"/><Value Type=\"Integer\">1</Value></Eq></Where>", null, null,
            "<QueryOptions><ViewAttributes Scope=\"RecursiveAll\"/></QueryOptions>");
        Folder[] out = new Folder[rows.length];
        for (int i = 0; i < rows.length; i++) {
            out[i] = new Folder(afterId(rows[i].getValue("FileLeafRef")), afterId(rows[i].getValue("FileRef")));
        }
        return out;
    }

    /** The items of a list; the filter is a CAML Where (or whole Query), empty for all. */
    public DataRecord[] getItems(String siteUrl, String listName, String filter) throws Exception {
        return listItems(siteUrl, listName, filter, null, null, null);
    }

    /** The attachments of one item (the filter is its id): url and name of each. */
    public DataRecord[] getItemAttachments(String siteUrl, String listName, String filter) throws Exception {
        SoapClient soap = client(new SoapClient(), siteUrl);
        Element result;
        try {
            result = soap.call("Lists", "GetAttachmentCollection", SoapClient.param("listName", listName) + SoapClient.param("listItemID", filter));
        } catch (WrappedProtocolException e) {
            throw failure(e);
        }
        List<DataRecord> out = new ArrayList<>();
        for (Element a : SoapClient.descendants(result, "Attachment")) {
            DataRecord r = new DataRecord();
            String url = a.getTextContent().trim();
            r.setValue("url", url);
            r.setValue("name", url.substring(url.lastIndexOf('/') + 1));
            out.add(r);
        }
        return out.toArray(new DataRecord[0]);
    }

    /**
     * The permissions on a list (or, with no list, on the site): one column per member, named
     * after the member's login or group, with the permission mask as its value. The filter, when
     * given, keeps the members of that name.
     */
    public Column[] getRoleAssignments(String siteUrl, String listName, String filter) throws Exception {
        SoapClient soap = client(new SoapClient(), siteUrl);
        boolean web = PlatformUtil.isEmpty(listName);
        Element result;
        try {
            result = soap.call("Permissions", "GetPermissionCollection",
                SoapClient.param("objectName", web ? "Web" : listName) + SoapClient.param("objectType", web ? "Web" : "List"));
        } catch (WrappedProtocolException e) {
            throw failure(e);
        }
        List<Column> out = new ArrayList<>();
        for (Element p : SoapClient.descendants(result, "Permission")) {
            String member = PlatformUtil.orDefault(p.getAttribute("UserLogin"), PlatformUtil.orDefault(p.getAttribute("GroupName"), p.getAttribute("RoleName")));
            if (PlatformUtil.isEmpty(filter) || filter.equalsIgnoreCase(member)) {
                Column c = new Column(member, Types.BIGINT, 0, Long.valueOf(PlatformUtil.toInt(p.getAttribute("Mask"), 0)));
                c.setProperty("memberid", p.getAttribute("MemberID"));
                c.setProperty("memberisuser", p.getAttribute("MemberIsUser"));
                out.add(c);
            }
        }
        return out.toArray(new Column[0]);
    }

    /** The site's role definitions (permission levels); the filter, when given, keeps those of that name. */
    public RoleDefinition[] getRoleDefinitions(String siteUrl, String listName, String filter) throws Exception {
        SoapClient soap = client(new SoapClient(), siteUrl);
        Element result;
        try {
            result = soap.call("UserGroup", "GetRoleCollectionFromWeb", "");
        } catch (WrappedProtocolException e) {
            throw failure(e);
        }
        List<RoleDefinition> out = new ArrayList<>();
        for (Element r : SoapClient.descendants(result, "Role")) {
            if (PlatformUtil.isEmpty(filter) || filter.equalsIgnoreCase(r.getAttribute("Name"))) {
                String mask = r.getAttribute("BasePermissions");
                long m = mask.startsWith("0x") ? Long.parseUnsignedLong(mask.substring(2), 16) : PlatformUtil.isEmpty(mask) ? 0 : Long.parseLong(mask);
                out.add(new RoleDefinition(PlatformUtil.toInt(r.getAttribute("ID"), 0), r.getAttribute("Name"), r.getAttribute("Description"), m));
            }
        }
        return out.toArray(new RoleDefinition[0]);
    }

    /** The sub-sites of the site (Webs.GetWebCollection); the filter, when given, keeps those of that title. */
    public Subsite[] getSubsites(String siteUrl, String listName, String filter) throws Exception {
        SoapClient soap = client(new SoapClient(), siteUrl);
        Element result;
        try {
            result = soap.call("Webs", "GetWebCollection", "");
        } catch (WrappedProtocolException e) {
            throw failure(e);
        }
        List<Subsite> out = new ArrayList<>();
        for (Element w : SoapClient.descendants(result, "Web")) {
            if (PlatformUtil.isEmpty(filter) || filter.equalsIgnoreCase(w.getAttribute("Title"))) {
                out.add(new Subsite(w.getAttribute("Title"), w.getAttribute("Url")));
            }
        }
        return out.toArray(new Subsite[0]);
    }

    /** The items the request asks for, as a DataRecord[]; a failure is given back as the exception. */
    public Object queryItems(QueryRequest request) {
        try {
            return listItems(null, request.getListName(), request.getQuery(), request.getViewFields(),
                request.getRowLimit() > 0 ? String.valueOf(request.getRowLimit()) : null, null);
        } catch (Exception e) {
            return e;
        }
    }

    /** A header sent with every request the service methods make. */
    public void addHeader(RequestHeader header) {
        headers.add(header);
    }

    /** Runs a statement through the engine: 200 with the result table, or 500 with the error's message. */
    public ServiceResponse execute(BaseElement element) {
        try {
            ExecModel model = getEngine();
            Table t = model.executeQuery(model.createCommand(new Command(new SqlSource(element), 1)), new ParamList(), 0);
            return new ServiceResponse(200, null, t);
        } catch (Exception e) {
            return new ServiceResponse(500, ErrorFactory.describe(e), e);
        }
    }

    /** The site, the user and the properties given in the connection string. */
    public ServiceContext getContext() {
        Properties p = new Properties();
        for (Map.Entry<String, String> e : given.entrySet()) {
            if (e.getValue() != null) {
                p.setProperty(e.getKey(), e.getValue());
            }
        }
        return new ServiceContext(getSiteUrl(), getUserName(), p);
    }

    // ---- what statements (BaseStatement) ask of their connection

    /**
     * The operations the provider supports (ConnectorInfo.getSupportedOperations) as feature bits: 1 select,
     * 2 insert, 4 update, 8 delete, 16 bulkinsert, 32 bulkupdate, 64 bulkdelete, 128 replicate
     * (CACHE), 256 orderby, 512 limit, 1024 like, 2048 assignedid, 4096 oauth.
     */
    static final String[] FEATURES = {"select", "insert", "update", "delete", "bulkinsert", "bulkupdate", "bulkdelete",
        "replicate", "orderby", "limit", "like", "assignedid", "oauth"};

    /** True when the provider supports every operation of the feature bits. */
    public boolean supportsFeature(int features) {
        List<String> supported = java.util.Arrays.asList(ConnectorInfo.getSupportedOperations().split(","));
        for (int i = 0; i < 31; i++) {
            if ((features & (1 << i)) != 0 && (i >= FEATURES.length || !supported.contains(FEATURES[i]))) {
                return false;
            }
        }
        return true;
    }

    /** The connection string the connection was opened with. */
    public String getConnectionString() {
        return connectionString;
    }

    public String getPassword() {
        return getProperty("Password");
    }

    /** An id of this connection for its log lines. */
    public String getConnectionId() {
        return connectionId;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /** True when the log takes statement traces (Verbosity 3 or more). */
    public boolean isTracing() {
        return getLogger() != null && getIntProperty("Verbosity", 1) >= 3;
    }

    /** Writes the message to the connection's log at the level, under the category and module. */
    public void log(String message, int level, String category, String module) {
        ConnectionLogger log = getLogger();
        if (log != null) {
            log.log(level, PlatformUtil.trim(category) + "|" + PlatformUtil.trim(module), message);
        }
    }

    /** The site's tables as far as the connection has read them, as the names statements written for it use. */
    public CacheMap<QualifiedName> getBuilder() {
        CacheMap<QualifiedName> names = new CacheMap<>();
        for (String t : tables == null ? new ArrayList<String>() : tables.getTableNames()) {
            names.add(new QualifiedName(getCatalogName(), getSchemaName(), t));
        }
        return names;
    }

    /** The columns of a table of the data source, its system tables (sys_identity) included. */
    public Column[] getColumns(String catalog, String schema, String table) throws Exception {
        return getDataSource().getColumns(catalog, schema, table);
    }

    /** The columns of a table of the site (the catalog and schema are this connection's). */
    public Column[] findTable(String catalog, String schema, String table) throws InfoException {
        return getTableColumns(table);
    }

    /**
     * The JDBC URL of the cache database: CacheConnection when given (its driver class is
     * CacheDriver), else a SQLite file at CacheLocation (a .db file, or cache.db in that folder;
     * %APPDATA% is the user's data folder).
     */
    public String getCacheUrl() {
        String url = getProperty("CacheConnection");
        if (!PlatformUtil.isEmpty(url)) {
            return url.startsWith("jdbc:") ? url : "jdbc:" + url;
        }
        String location = getProperty("CacheLocation");
        if (PlatformUtil.isEmpty(location)) {
            return null;
        }
        String data = PlatformUtil.orDefault(System.getenv("XDG_DATA_HOME"), System.getProperty("user.home") + "/.local/share");
        String path = location.replace("%APPDATA%", data).replace('\\', '/');
        return "jdbc:sqlite:" + (path.toLowerCase().endsWith(".db") ? path : path + "/cache.db");
    }

    /**
     * Opens the cache database (see getCacheUrl); create makes the folder of a SQLite file when
     * it is missing. The caller closes it.
     */
    public DataAccess acquireDataAccess(boolean create) throws Exception {
        String url = getCacheUrl();
        if (url == null) {
            throw new InfoException("CacheStatement", "No cache database is set: give CacheLocation, or CacheConnection and CacheDriver.");
        }
        if (create && url.startsWith("jdbc:sqlite:")) {
            java.io.File parent = new java.io.File(url.substring("jdbc:sqlite:".length())).getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        return new CacheDatabase(url, getProperty("CacheDriver"));
    }

    /**
     * Replicates a table's changes from a change data capture source into the cache database:
     * the CACHE statement's SELECT names the table of the source (a JDBC data source) and the
     * columns; its changes past the checkpoint xid given (null: all its pending changes) are
     * written with the deleted ones flagged (soft delete), and then released from
     * the source up to the last xid of the range read, which is the next run's checkpoint. Returns
     * the status row.
     */
    public Table replicate(String cacheSql, DataSource source, CdcSource changes, String fromXid) throws Exception {
        SqlQuery query = SqlQuery.fromText(cacheSql);
        if (query.getError() != null) {
            throw query.getError();
        }
        if (!(query.getBaseElement() instanceof CacheQuery) || query.getParsed().getElement() == null) {
            throw new InfoException("CacheStatement", "A replication runs a CACHE statement with a SELECT: " + cacheSql);
        }
        QualifiedName table = query.getParsed().getElement().getTable();
        String endXid = changes.getEndXid(table.getDatabase(), table.getSchema(), table.getName());
        CacheStatement cache = new CacheStatement();
        cache.setAuthenticator(this);
        cache.setQuery(query);
        cache.setSecondaryDataAccess(new CdcDataAccess(source, changes));
        cache.setSoftDelete(true);
        ResultFormat format = new ResultFormat();
        format.add(new Param("xid", java.sql.Types.VARCHAR, fromXid));
        Table result;
        try {
            result = cache.executeQuery(format);
        } finally {
            cache.close();
        }
        changes.release(table.getDatabase(), table.getSchema(), table.getName(), endXid);
        return result;
    }

    /**
     * Runs a CACHE statement on this connection (into its cache database) with the values of its
     * parameters, and returns its status row.
     */
    public Table executeCache(CacheQuery statement, String text, ParamList parameters) throws Exception {
        CacheStatement cache = new CacheStatement();
        cache.setAuthenticator(this);
        cache.setQuery(new SqlQuery(text, new ParsedQuery(statement), QueryType.CACHE));
        ResultFormat format = new ResultFormat();
        if (parameters != null) {
            for (Param p : parameters) {
                format.add(p);
            }
        }
        try {
            return cache.executeQuery(format);
        } finally {
            cache.close();
        }
    }
}
