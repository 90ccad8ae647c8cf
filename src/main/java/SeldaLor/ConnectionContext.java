package SeldaLor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The program's SharePoint connection, opened from a connection string
 * ("URL=...;User=...;Password=...;AuthScheme=Basic;Schema=SOAP"). Properties not given take their
 * defaults from the property table (SharePointNames). The connection runs the scripts of its
 * schema (ScriptCatalog) with its settings: sys_tables gives the tables, sys_tablecolumns a
 * table's columns, and the other scripts the data and the stored procedures.
 */
public class ConnectionContext {
    private static final int STRIDE = 19;
    private final TreeMap<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final TreeMap<String, String> given = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private ScriptCatalog scripts;
    private ListMetadata tables;

    public ConnectionContext(String connectionString) throws InfoException {
        String[] names = new SharePointNames().getNames();
        for (int i = 0; i + STRIDE <= names.length; i += STRIDE) {
            properties.put(names[i], names[i + 3]);
        }
        for (Map.Entry<String, String> e : parseConnectionString(connectionString).entrySet()) {
            properties.put(e.getKey(), e.getValue());
            given.put(e.getKey(), e.getValue());
        }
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
            tables = null;
            scripts = null;
        }
    }

    public void set(String name, String value) { setProperty(name, value); }

    public boolean getBoolean(String name) {
        return PlatformUtil.parseBoolean(getProperty(name), false);
    }

    public String getCatalogName() {
        return "SharePoint";
    }

    public String getSchemaName() {
        return PlatformUtil.orDefault(getProperty("Schema"), "SOAP");
    }

    public String getCatalog() { return getCatalogName(); }

    public String getDatabase() { return getCatalogName(); }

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
        s.set("cookies", getProperty("AuthCookie"));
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
        new ScriptEngine(text).run(method, inputs == null ? new ParamSet("_input") : inputs, getSettings(), all, r -> rows.add(r.getParams()));
        return rows;
    }

    /** The tables of the site (sys_tables), read once and kept until the URL changes. */
    public ListMetadata getListMetadata() throws InfoException {
        if (tables == null) {
            ListMetadata t = new ListMetadata();
            for (ParamSet row : runScript("SYS_TABLES.RSD", "GET", null, null)) {
                t.add(row.getValue("TableName"), row);
            }
            tables = t;
        }
        return tables;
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

    public List<String> getListNames() throws InfoException {
        return getListMetadata().getTableNames();
    }

    /** The columns of a table (sys_tablecolumns): ColumnName, DataTypeName, IsKey, IsReadOnly, IsNullable, ... */
    public List<ParamSet> getColumns(String table) throws InfoException {
        if (!getListMetadata().contains(table)) {
            throw new InfoException("SharePointException", "The table " + table + " does not exist.");
        }
        ParamSet in = new ParamSet("_input");
        in.set("TableName", table);
        return runScript("SYS_TABLECOLUMNS.RSD", "GET", in, null);
    }
}
