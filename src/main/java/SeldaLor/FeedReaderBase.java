package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the jobs that read a table of an OData service page by page: the context of the run,
 * the connection (service) and its settings with the job's inputs over them, the inputs of the
 * page requests (requestParams: url, urltype and the query options), the service URL (feedUrl)
 * and the site (rootUrl), the date formats, and the writing of each page's rows with the marker
 * of the next page (rows@next) on its last row.
 */
public abstract class FeedReaderBase implements Cursor {
	protected Context executionContext;
	protected ConnectionContext service;
	protected AuthSettings settings;
	protected RequestParams requestParams;
	protected String feedUrl = "";
	protected String rootUrl = "";
	protected String currentUrl = "";
	protected boolean useIdUrl;
	protected boolean selectEnabled = true;
	protected boolean topApplied;
	protected String entityName = "";
	protected String orderByClause = "";
	/** The values of columns the WHERE gives (reflect-value columns, parent keys), for writing into the rows. */
	protected Hashtable<String, String> reflectValues = new Hashtable<>();
	private String dateFormat = "yyyy-MM-dd";
	private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	private String timeFormat = "HH:mm:ss";

	/** The name of the feed, for logs. */
	public abstract String getFeedPrefix();

	public String getDescription() {
		return getFeedPrefix();
	}

	/** Reads the feed; prepare has run. */
	public abstract void loadFeed(Context context) throws InfoException;

	/**
	 * Takes the context, the connection and its settings: the page requests get the job's inputs,
	 * the connection's OData properties, the service URL ({site}/_api/ unless the URL names a
	 * service) and the detected OData version.
	 */
	public void prepare(Context context) throws InfoException {
		executionContext = context;
		Object c = context.getAttribute("connection");
		// Fails before service and settings are taken; executionContext already holds the new
		// context.
		if (!(c instanceof ConnectionContext)) {
			throw new InfoException("SharePointException", "No SharePoint connection is open for this request.");
		}
		service = (ConnectionContext) c;
		// the settings (the connection's, with the job's inputs over them) are the page requests' inputs
		settings = context.getSettings();
		// The same object as settings, so the url, odataversion and top set below show in settings
		// too.
		requestParams = settings;
		// the connection's request settings and its sign-in (cookies, logon tokens, OAuth values)
		ConnectionSettings.configure(context, requestParams, service);
		// The site URL comes from the connection's URL property; a missing one reads as empty.
		String site = PlatformUtil.orDefault(service.getProperty("URL"), "").trim();
		String api = ODataOperation.serviceUrl(site);
		// "$metadata" is nine characters; .../_api/$metadata leaves .../_api/ as the service root.
		if (api.toLowerCase().endsWith("$metadata")) {
			api = api.substring(0, api.length() - 9);
		}
		String url = context.getInputs() == null ? null : context.getInputs().getValue("url");
		// A url input overrides the service URL.
		requestParams.set("url", PlatformUtil.isEmpty(url) ? api : url);
		int i = site.toLowerCase().indexOf("/_api");
		rootUrl = i >= 0 ? site.substring(0, i + 1) : site.endsWith("/") ? site : site + "/";
		// Only an empty or "auto" input takes the detected version; an explicit version stays.
		if ((PlatformUtil.isEmpty(requestParams.get("odataversion")) || "auto".equalsIgnoreCase(requestParams.get("odataversion"))) && !PlatformUtil.isEmpty(service.getProperty("_DetectedODataVersion"))) {
			requestParams.set("odataversion", service.getProperty("_DetectedODataVersion"));
		}
		useIdUrl = settings.getBoolean("UseIdUrl", false);
		setDateFormat(PlatformUtil.orDefault(settings.get("DateFormat"), dateFormat));
		dateTimeFormat = PlatformUtil.orDefault(settings.get("DateTimeFormat"), dateTimeFormat);
		orderByClause = PlatformUtil.orDefault(requestParams.get("orderby"), "");
		// The connection's page size is the page the service is asked for; its next links give the rest.
		int pageSize = PlatformUtil.parseInt(settings.get("Pagesize"), 0);
		// An explicit top input wins; a page size of 0 or less adds no top.
		if (pageSize > 0 && PlatformUtil.isEmpty(requestParams.get("top"))) {
			requestParams.set("top", String.valueOf(pageSize));
		}
	}

	/** The same as prepare. */
	public void initialize(Context context) throws InfoException {
		prepare(context);
	}

	/** The same as loadFeed. */
	public void runQuery(Context context) throws InfoException {
		loadFeed(context);
	}

	public void execute(Context context) throws ConnectorException {
		prepare(context);
		loadFeed(context);
	}

	public void setDateFormat(String format) {
		dateFormat = format;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	/** The OData version of the service: the odataversion input, the one detected, the ODataVersion setting, else 3.0. */
	public double getServiceVersion() {
		// Parsed in the ROOT locale, so "4.0" reads the same under any default locale.
		String v = PlatformUtil.coalesce(requestParams == null ? null : requestParams.get("odataversion"),
				service == null ? null : service.getProperty("_DetectedODataVersion"), settings == null ? null : settings.get("ODataVersion"));
		return PlatformUtil.toDouble(v, 3.0, java.util.Locale.ROOT);
	}

	// ---- tables and columns

	/** The metadata of the one table (sys_tables' record of it); an unknown table is an error. */
	protected TableMetadata getTableMetadata(AuthSettings settings, Context context, RequestParams params, String schema, String table, boolean refresh) throws InfoException {
		// select picks the one table out of the schema's metadata; refresh is passed on to the
		// lookup.
		TableMetadata one = service.getTableMetadata(null, schema, table, refresh).select(table);
		if (one == null) {
			throw new InfoException("SharePointException", "The table " + table + " does not exist.");
		}
		return one;
	}

	/** The schema of the query's table, else the connection's. */
	protected String resolveSchema(AuthSettings settings, RequestParams params, QualifiedName table) {
		// The connection's schema applies when the query names none.
		return table != null && !PlatformUtil.isEmpty(table.getSchema()) ? table.getSchema() : service.getSchemaName();
	}

	/** The name the service knows a column by: its internal name, else its name. */
	public static String getColumnName(Column column) {
		return PlatformUtil.orDefault(column.getProperty("internalcolumnname"), column.getName());
	}

	/** The EDM type of a SQL type. */
	public static String getTypeName(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER:
			return "Edm.Int32";
		case Types.SMALLINT:
			return "Edm.Int16";
		case Types.TINYINT:
			return "Edm.Byte";
		case Types.BIGINT:
			return "Edm.Int64";
		case Types.DOUBLE:
		case Types.FLOAT:
			return "Edm.Double";
		case Types.REAL:
			return "Edm.Single";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "Edm.Decimal";
		case Types.BOOLEAN:
		case Types.BIT:
			return "Edm.Boolean";
		case Types.TIMESTAMP:
		// DATE maps to Edm.DateTime like TIMESTAMP; unlisted types, TIME among them, become
		// Edm.String.
		case Types.DATE:
			return "Edm.DateTime";
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "Edm.DateTimeOffset";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "Edm.Binary";
		default:
			return "Edm.String";
		}
	}

	/** True for a column of a navigation view that holds a key of the parent entity. */
	public static boolean isParentColumn(Column column) {
		return PlatformUtil.toBoolean(column.getProperty("other:parentcolumn"), false);
	}

	/**
	 * True when the WHERE says something of the parent's columns that a parent URL can't: a
	 * parent column compared otherwise than "= value" at the top level of the WHERE.
	 */
	protected static boolean hasParentFilter(Column[] columns, AuthSettings settings, SqlQuery request, boolean parentIsSingle) {
		List<TranslatedExpression> parts = new ArrayList<>();
		splitAnd(request.getWhere(), parts);
		for (TranslatedExpression p : parts) {
			for (Column c : columns) {
				// With parentIsSingle nothing counts; otherwise a part naming a parent column
				// anywhere, other than column = value, does, e.g. OrderId > 1 or an OR holding
				// OrderId.
				if (isParentColumn(c) && mentions(p, c.getName()) && (!parentIsSingle && !isEquality(p, c.getName()))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isEquality(TranslatedExpression e, String column) {
		if (!(e instanceof ComparisonExpression) || ((ComparisonExpression) e).getOperator() != Operator.EQUAL) {
			return false;
		}
		ComparisonExpression c = (ComparisonExpression) e;
		// Either order counts, OrderId = 1 or 1 = OrderId; column names match case-insensitively.
		return isColumn(c.getLeft(), column) && SqlQuery.isValue(c.getRight()) || isColumn(c.getRight(), column) && SqlQuery.isValue(c.getLeft());
	}

	private static boolean isColumn(TranslatedExpression e, String column) {
		return e instanceof ColumnAssignment && ((ColumnAssignment) e).getColumnName().equalsIgnoreCase(column);
	}

	private static boolean mentions(TranslatedExpression e, String column) {
		if (isColumn(e, column)) {
			return true;
		}
		// Searches the whole subtree, so a column nested in a function or OR is found.
		for (TranslatedExpression c : ExprEvaluator.children(e)) {
			if (mentions(c, column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flattens top-level ANDs and Predicate wrappers; OR and NOT parts stay whole, and null adds
	 * nothing.
	 */
	static void splitAnd(TranslatedExpression e, List<TranslatedExpression> out) {
		if (e instanceof Predicate) {
			splitAnd(((Predicate) e).getCondition(), out);
		} else if (e instanceof LogicalExpression && ((LogicalExpression) e).getOperator() == LogicalOperator.And) {
			splitAnd(((LogicalExpression) e).getLeft(), out);
			splitAnd(((LogicalExpression) e).getRight(), out);
		} else if (e != null) {
			out.add(e);
		}
	}

	/**
	 * The URL of the parent entity when the WHERE gives every parent key ("Orders/Items" with
	 * OrderId = 1 gives {service}Orders(1), the navigation property its entity set); "" otherwise.
	 */
	protected String buildParentUrl(TranslatedExpression where, TableMetadata metadata, double version) throws InfoException {
		String href = PlatformUtil.orDefault(metadata.getProperty("other:TableHref"), "");
		int slash = href.lastIndexOf('/');
		// TableHref must hold a slash; what precedes the last one is the parent's entity set.
		if (slash < 0) {
			return "";
		}
		Column[] columns = EntityParser.getColumns(executionContext, metadata.getCatalog(), metadata.getSchema(), metadata.getTableName());
		List<String> keys = new ArrayList<>();
		for (Column c : columns) {
			if (isParentColumn(c) && c.isKey()) {
				String value = EntityParser.findValue(where, c.getName());
				// One parent key the WHERE doesn't give means no parent URL at all.
				if (PlatformUtil.isEmpty(value)) {
					return "";
				}
				String type = PlatformUtil.orDefault(c.getProperty("other:internaldatatype"), getTypeName(c.getDataType()));
				// Strings are quoted with doubled quotes, O'Neil as 'O''Neil'; before 4.0 a Guid
				// is written guid'...'; other types stay bare.
				String literal = type.equals("Edm.String") ? "'" + value.replace("'", "''") + "'" : type.equals("Edm.Guid") && version < 4.0 ? "guid'" + value + "'" : value;
				// The key uses the service's internal column name when there is one.
				keys.add(PlatformUtil.orDefault(c.getProperty("other:internalcolumnname"), c.getName()) + "=" + literal);
			}
		}
		if (keys.isEmpty()) {
			return "";
		}
		// A single key is written bare, Orders(1); several as pairs, Orders(A=1,B='x').
		String key = keys.size() == 1 ? keys.get(0).substring(keys.get(0).indexOf('=') + 1) : String.join(",", keys);
		return href.substring(0, slash) + "(" + key + ")";
	}

	/** The next page of custom paging: the value of the column the nextpagefield input names, on the page's last row. */
	protected static String getCustomNextPage(RequestParams result, RequestParams params) {
		String field = params.get("nextpagefield");
		if (PlatformUtil.isEmpty(field)) {
			return "";
		}
		// Starts from the current row, which is expected to be the first.
		String value = result.get(field);
		if (result instanceof FeedPage) {
			FeedPage page = (FeedPage) result;
			// Keeps the last non-empty value up to the last row, then rewinds so the page reads
			// from its first row again.
			while (page.next()) {
				value = PlatformUtil.orDefault(page.get(field), value);
			}
			page.moveFirst();
		}
		return PlatformUtil.orDefault(value, "");
	}

	/** The connection's settings the page requests read that the inputs don't set: format and paging parameters. */
	protected void applyParameters(RequestParams params) {
		for (String name : new String[] {"format", "customurlparams", "customqueryoptions", "charset", "appendAcceptHeader"}) {
			// Inputs win; a setting fills only a name the inputs left empty.
			if (PlatformUtil.isEmpty(params.get(name)) && !PlatformUtil.isEmpty(settings.get(name))) {
				params.set(name, settings.get(name));
			}
		}
		// pageskiptoken overwrites any skiptoken input.
		if (!PlatformUtil.isEmpty(params.get("pageskiptoken"))) {
			params.set("skiptoken", params.get("pageskiptoken"));
		}
	}

	/** The table's attributes the page requests need: its kind and its entity type. */
	protected void applyMetadata(RequestParams params, TableMetadata metadata) {
		if (PlatformUtil.isEmpty(params.get("kind")) && !PlatformUtil.isEmpty(metadata.getProperty("other:TableKind"))) {
			params.set("kind", metadata.getProperty("other:TableKind"));
		}
		if (PlatformUtil.isEmpty(params.get("entityname")) && !PlatformUtil.isEmpty(entityName)) {
			params.set("entityname", entityName);
		}
	}

	/**
	 * The values written into every row: those of the reflect-value columns the WHERE gave and,
	 * for a navigation view read without $expand or $apply, those of the parent keys.
	 */
	protected Hashtable<String, String> buildReflectedValues(Column[] columns, boolean isNavigation, boolean hasExpandOrApply) {
		Hashtable<String, String> out = new Hashtable<>();
		// Reads the field filled from the WHERE, not a parameter.
		Hashtable<String, String> values = reflectValues;
		for (Column c : columns) {
			String v = values.get(c.getName());
			// Reflect-value columns always qualify; parent columns only for a navigation view read
			// without $expand or $apply.
			if (v != null && (PlatformUtil.toBoolean(c.getProperty("other:reflectvalue"), false) || isNavigation && !hasExpandOrApply && isParentColumn(c))) {
				out.put(c.getName(), v);
			}
		}
		return out;
	}

	// ---- writing rows

	/**
	 * Writes the rows of a page to the run: each column but the "meta:" values, with the
	 * reflected values (and the parent's, under navigationPath) added; the last row carries the
	 * marker of the next page as rows@next: "pageIndex|url" for server paging (when writePageUrl),
	 * the marker itself (the offset marker with n) for cursor paging. No marker is written once TOP rows
	 * of a TOP smaller than one page have been written.
	 */
	protected void writeResult(RequestParams result, boolean firstOrLast, Hashtable<String, String> reflectedValues, String navigationPath,
			String pageUrl, int pageIndex, boolean writePageUrl, int topValue, Hashtable<String, String> reflectValues, List<String> dateTimeColumns) throws InfoException {
		if (!result.hasRows()) {
			return;
		}
		List<ParamSet> rows = new ArrayList<>();
		if (result instanceof FeedPage) {
			// A FeedPage gives all its rows; any other result only its current row.
			rows.addAll(((FeedPage) result).getRows());
		} else {
			rows.add(result.getParams());
		}
		for (int r = 0; r < rows.size(); r++) {
			ParamSet row = rows.get(r);
			for (String name : row.names()) {
				if (name.startsWith("meta:")) {
					continue;
				}
				String value = row.getValue(name);
				// Columns match dateTimeColumns in lower case; without UseGMT a trailing Z is
				// dropped, 12:00:00Z becoming 12:00:00.
				if (value != null && dateTimeColumns.contains(name.toLowerCase()) && value.endsWith("Z") && !settings.getBoolean("UseGMT", false)) {
					value = value.substring(0, value.length() - 1);
				}
				executionContext.setValue(name, value);
			}
			for (java.util.Map.Entry<String, String> e : reflectedValues.entrySet()) {
				// A reflected value fills only a column the row left empty.
				if (PlatformUtil.isEmpty(row.getValue(e.getKey()))) {
					executionContext.setValue(e.getKey(), e.getValue());
				}
			}
			// Only the last row carries a marker; on the first page, with top 5 and 5 or more
			// rows, there is none, since the TOP is already met.
			if (r == rows.size() - 1 && !PlatformUtil.isEmpty(pageUrl) && !(topValue > 0 && rows.size() >= topValue && pageIndex <= 1)) {
				// cdataoffset= markers are written as they are; other page URLs are prefixed with
				// the page index, e.g. 2|url.
				executionContext.setValue("rows@next", writePageUrl && !pageUrl.startsWith("cdataoffset=") ? pageIndex + "|" + pageUrl : pageUrl);
			}
			executionContext.commitRow();
		}
	}

	// ---- stored procedures listed as views

	/**
	 * Runs an EXECUTE of a stored procedure of the connection's schema (its .RSB script) with the
	 * named arguments as inputs, and gives its rows as a table of text columns.
	 */
	protected Table executeProcedure(SqlQuery procedure) throws Exception {
		if (!(procedure.getElement() instanceof ProcedureCall)) {
			throw new InvalidRequestException("Not a stored procedure call: " + procedure.getElement());
		}
		ProcedureCall call = (ProcedureCall) procedure.getElement();
		ParamSet in = new ParamSet("_input");
		for (TranslatedExpression a : call.getArguments()) {
			// Only name = value arguments become inputs; other arguments are skipped, and a null
			// value stays null.
			if (a instanceof ComparisonExpression && ((ComparisonExpression) a).getLeft() instanceof ColumnAssignment) {
				Object v = procedure.evaluate(((ComparisonExpression) a).getRight());
				in.set(((ColumnAssignment) ((ComparisonExpression) a).getLeft()).getColumnName(), v == null ? null : String.valueOf(v));
			}
		}
		String name = call.getName();
		// The script is the upper-cased procedure name plus .RSB, run with GET.
		List<ParamSet> rows = service.runScript(name.toUpperCase() + ".RSB", "GET", in, null);
		List<String> names = new ArrayList<>();
		for (ParamSet r : rows) {
			for (String n : r.names()) {
				// Columns in first-seen order across all rows, so rows with different attributes
				// share one table.
				if (!names.contains(n)) {
					names.add(n);
				}
			}
		}
		Table t = new Table();
		for (int i = 0; i < names.size(); i++) {
			// Every column is VARCHAR, whatever the script returned.
			Column c = new Column(name, names.get(i), Types.VARCHAR);
			c.setOrdinal(i);
			t.addColumn(c);
		}
		for (ParamSet r : rows) {
			Object[] values = new Object[names.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = r.getValue(names.get(i));
			}
			t.addRow(values);
		}
		return t;
	}
}
