package SeldaLor;

import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers of the OData jobs for entities and request params: the entity a context
 * describes, its properties, and the copying of connection properties, cookies and name/value
 * settings into request params.
 *
 * Also reads the columns of a SharePoint table from the connection's metadata (sys_tablecolumns),
 * as engine columns: the display name (also the column's value), the SQL type, the flags, and the
 * properties internalcolumnname, other:datasourcedatatype, filterable and description.
 */
public class EntityParser {
    /** The entity the context describes: its values (inputs over the connection's settings) by name, without regard to case. */
    public static Map<String, String> parse(Context context) {
        TreeMap<String, String> entity = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ParamSet all = context.getSettings().getParams();
        for (String n : all.names()) {
            entity.put(n, all.getValue(n));
        }
        return entity;
    }

    /** The property of a parsed entity, or null. */
    public static Object getProperty(Map<String, String> entity, String name) {
        return entity == null ? null : entity.get(name);
    }

    /**
     * Copies the connection's properties that the OData client reads under their own names
     * (lower-cased) into the params, where the params do not have them yet: the formats, the
     * time zone, the write status codes, the custom URL parameters and query options, and the
     * log settings.
     */
    public static void applyProperties(RequestParams params, ConnectionContext connection) {
        String[][] names = {
            {"DateFormat", "DateFormat"}, {"DateTimeFormat", "DateTimeFormat"}, {"DateTimeOffsetFormat", "DateTimeOffsetFormat"},
            {"ConvertToTimezone", "ConvertToTimezone"}, {"CustomUrlParams", "customurlparams"}, {"CustomQueryOptions", "customqueryoptions"},
            {"ValidWriteStatusCodes", "validwritestatuscodes"}, {"ContinueOnError", "continueonerror"}, {"Timeout", "timeout"},
            {"Logfile", "logfile"}, {"Verbosity", "verbosity"}, {"UpdateHTTPMethod", "updatehttpmethod"}, {"UseEtags", "useetags"},
            {"ProxyServer", "proxy_server"}, {"ProxyPort", "proxy_port"}, {"ProxyUser", "proxy_user"}, {"ProxyPassword", "proxy_password"},
            {"FirewallServer", "firewall_server"}, {"FirewallPort", "firewall_port"}, {"FirewallType", "firewall_type"}, {"STSURL", "stsurl"}};
        for (String[] n : names) {
            String v = connection.getProperty(n[0]);
            if (!PlatformUtil.isEmpty(v) && PlatformUtil.isEmpty(params.get(n[1]))) {
                params.put(n[1], v);
            }
        }
    }

    /** Adds the cookies of a "a=1; b=2" (or one per line) string to the params as cookie:name values. */
    public static void applyCookie(String cookies, RequestParams params) {
        for (String c : cookies.split(";|\r?\n")) {
            int eq = c.indexOf('=');
            if (eq > 0) {
                applyNameValue(params, c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
    }

    /** Sets one cookie of the request params. */
    public static void applyNameValue(RequestParams params, String name, String value) {
        params.put("cookie:" + name, value);
    }

	/** The columns of the table; site and list name where the table lies (null for the connection's own site). */
	public static Column[] getColumns(SharePointService service, String site, String list, String table) throws InfoException {
		if (!(service instanceof ConnectionContext)) {
			throw new InfoException("SharePoint Exception", "The columns of " + table + " can only be read through a SharePoint connection.");
		}
		return ((ConnectionContext) service).getTableColumns(table);
	}

    /** Logs (at level 2) how many rows the query gave and how long it took since the start time (milliseconds). */
    public static void logRowsAffected(ConnectionContext context, SqlQuery query, int fetchSize, long rows, long startTime) {
        ConnectionLogger log = context == null ? null : context.getLogger();
        if (log != null) {
            log.log(2, "EXEC", "Rows: " + rows + " (fetch size " + fetchSize + ") in " + (System.currentTimeMillis() - startTime) + " ms for: "
                + (query == null ? "" : query.getText()));
        }
    }

	/** The value the statement gives the column (the names compared without regard to case), as the site takes it; null when it gives none. */
	public static String findValue(CacheMap columnValues, String columnName) {
		for (Object o : columnValues) {
			Column c = (Column) o;
			if (c.getName() != null && c.getName().equalsIgnoreCase(columnName)) {
				return c.getValue() == null ? null : OperationStatement.toSiteText(c.getValue());
			}
		}
		return null;
	}
}
