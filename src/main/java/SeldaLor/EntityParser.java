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
        // Lookups ignore case. Names that differ only in case collapse into one, and the later one
        // wins.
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
        // Pairs of connection property name and params key; some keys are lower-cased, the formats
        // keep their spelling.
        String[][] names = {
            {"DateFormat", "DateFormat"}, {"DateTimeFormat", "DateTimeFormat"}, {"DateTimeOffsetFormat", "DateTimeOffsetFormat"},
            {"ConvertToTimezone", "ConvertToTimezone"}, {"CustomUrlParams", "customurlparams"}, {"CustomQueryOptions", "customqueryoptions"},
            {"ValidWriteStatusCodes", "validwritestatuscodes"}, {"ContinueOnError", "continueonerror"}, {"Timeout", "timeout"},
            {"Logfile", "logfile"}, {"Verbosity", "verbosity"}, {"UpdateHTTPMethod", "updatehttpmethod"}, {"UseEtags", "useetags"},
            {"ProxyServer", "proxy_server"}, {"ProxyPort", "proxy_port"}, {"ProxyUser", "proxy_user"}, {"ProxyPassword", "proxy_password"},
            {"FirewallServer", "firewall_server"}, {"FirewallPort", "firewall_port"}, {"FirewallType", "firewall_type"}, {"STSURL", "stsurl"}};
        for (String[] n : names) {
            String v = connection.getProperty(n[0]);
            // Fills only blank params, so a value the request already set wins; an empty
            // connection value is never copied.
            if (!PlatformUtil.isEmpty(v) && PlatformUtil.isEmpty(params.get(n[1]))) {
                params.put(n[1], v);
            }
        }
    }

    /** Adds the cookies of a "a=1; b=2" (or one per line) string to the params as cookie:name values. */
    public static void applyCookie(String cookies, RequestParams params) {
        // Splits on ';' or a line break. Only the first '=' splits, and parts with no name are
        // skipped. "a=1; b=x=y" gives cookie:a=1 and cookie:b=x=y. A null string throws
        // NullPointerException.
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

    // ---- tables and columns, as the feed readers ask for them

    /** The connection a job runs with; an error when none is open. */
    static ConnectionContext connection(Context context) throws InfoException {
        // A null context counts as no connection.
        Object c = context == null ? null : context.getAttribute("connection");
        if (!(c instanceof ConnectionContext)) {
            throw new InfoException("SharePointException", "No SharePoint connection is open for this request.");
        }
        return (ConnectionContext) c;
    }

    /** The columns of a table as sys_tablecolumns lists them (read once per connection), with the properties the readers use. */
    public static Column[] getColumns(Context context, String catalog, String schema, String table) throws InfoException {
        return connection(context).getTableColumns(table);
    }

    public static ColumnCollection getColumnCollection(Context context, String catalog, String schema, String table) throws InfoException {
        return new ColumnCollection(getColumns(context, catalog, schema, table));
    }

    /**
     * The value the WHERE gives a column with "column = value" at its top level (ANDed), as
     * text; null when it gives none (or only a parameter, whose value the expression lacks).
     */
    public static String findValue(TranslatedExpression where, String column) {
        java.util.List<TranslatedExpression> parts = new java.util.ArrayList<>();
        FeedReaderBase.splitAnd(where, parts);
        for (TranslatedExpression p : parts) {
            if (p instanceof ComparisonExpression && ((ComparisonExpression) p).getOperator() == Operator.EQUAL) {
                ComparisonExpression c = (ComparisonExpression) p;
                // The column may stand on either side, so "x = 5" and "5 = x" both match.
                TranslatedExpression value = isColumn(c.getLeft(), column) ? c.getRight() : isColumn(c.getRight(), column) ? c.getLeft() : null;
                // A comparison with a parameter or another column is passed over. The first
                // literal ends the search, even when its raw value is null.
                if (value instanceof TypedLiteral) {
                    Object v = ((TypedLiteral) value).getRawValue();
                    return v == null ? null : String.valueOf(v);
                }
            }
        }
        return null;
    }

    private static boolean isColumn(TranslatedExpression e, String column) {
        return e instanceof ColumnAssignment && ((ColumnAssignment) e).getColumnName().equalsIgnoreCase(column);
    }

    /**
     * Spells the columns of a page as the select list does: a value whose name differs from a
     * column of the select list only in case is moved to the select list's name, in every row.
     */
    public static void mapResultColumns(RequestParams result, CacheMap<CacheEntry> columns) {
        // A FeedPage is renamed row by row; any other result counts as its one params row.
        java.util.List<ParamSet> rows = result instanceof FeedPage ? ((FeedPage) result).getRows() : java.util.List.of(result.getParams());
        for (CacheEntry c : columns) {
            if (!(c instanceof ColumnAssignment)) {
                continue;
            }
            String name = ((ColumnAssignment) c).getColumnName();
            for (ParamSet row : rows) {
                for (String n : row.names()) {
                    // Exact spellings are left. Only the first case variant per row is moved, and
                    // the loop stops once the row has changed.
                    if (n.equalsIgnoreCase(name) && !n.equals(name)) {
                        String v = row.getValue(n);
                        // Removed before set, so the old spelling does not stay beside the new
                        // one.
                        row.remove(n);
                        row.set(name, v);
                        break;
                    }
                }
            }
        }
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
            // Elapsed wall-clock time since startTime; a null query logs an empty text.
            log.log(2, "EXEC", "Rows: " + rows + " (fetch size " + fetchSize + ") in " + (System.currentTimeMillis() - startTime) + " ms for: "
                + (query == null ? "" : query.getText()));
        }
    }

	/** The value the statement gives the column (the names compared without regard to case), as the site takes it; null when it gives none. */
	public static String findValue(CacheMap columnValues, String columnName) {
		for (Object o : columnValues) {
			// Every element must be a Column, or this throws ClassCastException.
			Column c = (Column) o;
			if (c.getName() != null && c.getName().equalsIgnoreCase(columnName)) {
				// The first match wins; a null value gives null rather than site text.
				return c.getValue() == null ? null : OperationStatement.toSiteText(c.getValue());
			}
		}
		return null;
	}

	/** The columns of the table; the flags (refresh, and whether hidden columns count) are those the connection's cached columns already hold. */
	public static Column[] getColumns(SharePointService service, String site, String list, String table, boolean refresh, boolean includeHidden) throws InfoException {
		Column[] all = getColumns(service, site, list, table);
		// Hidden columns are kept only when includeHidden is true.
		if (includeHidden) {
			return all;
		}
		java.util.List<Column> out = new java.util.ArrayList<>();
		for (Column c : all) {
			if (!c.isHidden()) {
				out.add(c);
			}
		}
		return out.toArray(new Column[0]);
	}

	/** The sys_tables record of the table (other:tablehref, other:itemcount, ...); an unknown table is an error. */
	public static DataRecord getTableMetadata(Context context, String table, boolean refresh) throws InfoException {
		ConnectionContext conn = connection(context);
		// the connection reads its tables once, until its URL changes
		TableMetadata one = conn.getListMetadata().select(table);
		// select gives null for a table the metadata does not list.
		if (one == null) {
			throw new InfoException("SharePointException", "The table " + table + " does not exist.");
		}
		// A new record, so setting values on it leaves the cached record as it is.
		DataRecord r = new DataRecord();
		ParamSet values = one.getRecord();
		for (String n : values.names()) {
			r.setValue(n, values.getValue(n));
		}
		return r;
	}

	/** The value the WHERE gives the column with "column = value", or null. */
	public static String getValue(FilterExpression where, String column) throws InfoException {
		// A null WHERE gives null.
		return where == null ? null : where.getValue(column);
	}
}
