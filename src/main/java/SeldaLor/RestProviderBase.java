package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of the writes of the REST schema (sys_data's POST, MERGE and DELETE) over the OData
 * client: the statement run (the parsed query of the run), the table it writes with its href,
 * the request inputs, and the sending of one entity or of a $batch. Each entity written is a row
 * of the job (the values the service gave back, or error_message for a failed part of a batch
 * that goes on after errors), and the outcome is kept on the connection as its last result
 * (sys_identity). singleChangeset puts all parts of a $batch in one changeset (UseChangeSets,
 * on by default); useIdUrl addresses entities by their id URL; sapAuth sends the SAP session
 * cookie and CSRF token with each part.
 */
public abstract class RestProviderBase extends ODataOperation implements Cursor {
	protected RequestParams requestParams;
	protected boolean useIdUrl;
	protected boolean singleChangeset = true;
	protected boolean sapAuth;
	/** The table written and the kind of write, from the statement. */
	protected String tableName;
	protected OperationType operationType;

	public void initialize(Context context) throws InfoException {
		prepare(context);
	}

	@Override
	public void prepare(Context context) throws InfoException {
		super.prepare(context);
		requestParams = inputs;
		// Without the property, UseIdUrl is off and UseChangeSets is on, so a $batch goes in one
		// changeset.
		useIdUrl = PlatformUtil.parseBoolean(connection.getProperty("UseIdUrl"), false);
		singleChangeset = PlatformUtil.parseBoolean(connection.getProperty("UseChangeSets"), true);
		sapAuth = sapMode;
		// The statement is read from the context's attribute first, then from its object of the
		// same name.
		Object q = query(context);
		if (!(q instanceof ParsedQuery)) {
			throw new InvalidRequestException("The request has no statement to run.");
		}
		ParsedQuery query = (ParsedQuery) q;
		tableName = query.getSourceName();
		BaseElement st = query.getStatement();
		// Any other statement leaves this null, which stops the run below.
		operationType = st instanceof InsertStatement ? OperationType.INSERT : st instanceof UpdateStatement ? OperationType.UPDATE
				: st instanceof DeleteStatement ? OperationType.DELETE : null;
		if (operationType == null) {
			throw new InvalidRequestException("The statement is not an INSERT, UPDATE or DELETE: " + st);
		}
	}

	/** The statement of the run: the context's "query". */
	protected static Object query(Context context) {
		Object q = context.getAttribute("query");
		return q != null ? q : context.getObject("query");
	}

	/**
	 * The table of that name (the last part of a dotted name when only that is known) with its
	 * attributes (other:TableHref, the URL of its entities); an unknown table is an error when it
	 * must exist, else null.
	 */
	public static TableInfo resolveTable(ConnectionContext connection, Context context, RequestParams params, String table, String alias,
			boolean mustExist) throws InfoException {
		TableMetadata meta = connection.getListMetadata();
		String name = table;
		// The whole name is tried first, and the part after the last dot only when it is unknown,
		// e.g. "A.B.Orders" is tried as "Orders".
		if (!meta.contains(name) && name != null && name.lastIndexOf('.') >= 0) {
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		// A null name is never found.
		if (name == null || !meta.contains(name)) {
			if (mustExist) {
				throw new InfoException("SharePointException", "The table " + table + " does not exist.");
			}
			return null;
		}
		TableInfo info = new TableInfo(connection.getCatalogName(), connection.getSchemaName(), name,
				PlatformUtil.orDefault(meta.getProperty(name, "tabletype"), "TABLE"), meta.getProperty(name, "description"));
		info.setProperty(ODataTableListing.TABLE_HREF_KEY, meta.getProperty(name, ODataTableListing.TABLE_HREF_KEY));
		// Without an alias, the table is known by its name.
		info.setProperty("alias", PlatformUtil.orDefault(alias, name));
		return info;
	}

	/** The OData version of the service (odataversion, as detected), 3.0 when unknown. */
	public double getVersion() {
		// Locale.ROOT reads "4.0" the same whatever the default locale is. A version that is
		// absent or can't be read gives 3.0.
		return PlatformUtil.toDouble(PlatformUtil.orDefault(requestParams.get("odataversion"), "3.0"), 3.0, Locale.ROOT);
	}

	/** The body type of the entries: Atom when the service answers in XML (as detected), else JSON. */
	public String getContentType(TableInfo table) {
		// A format on the request wins over the one detected for the connection.
		String format = PlatformUtil.orDefault(requestParams.get("format"), connection.getProperty("_DetectedDataFormat"));
		return "XML".equalsIgnoreCase(format) || "ATOM".equalsIgnoreCase(format) ? "application/atom+xml" : "application/json";
	}

	/** The OData property name (by lower-case column name) and the column (by property name) of each column of the table; the key columns go to keys when given. */
	public void loadColumns(String table, Context context, Hashtable columns, Hashtable columnTypes, PropertyList keys) throws InfoException {
		for (Column c : connection.getTableColumns(table)) {
			String property = FeedReaderBase.getColumnName(c);
			// The key is the lower-cased column name, so lookups must lower-case too, as
			// buildEntryBody does.
			columns.put(c.getName().toLowerCase(), property);
			columnTypes.put(property, c);
			if (c.isKey() && keys != null) {
				// Each key's ordinal is its place among the keys found, counting from 0.
				keys.add(new PropertyMetadata(property, c.getName(), "", edmType(c), "", "", "", false, "", keys.size(), "", ""));
			}
		}
	}

	/** The path under the table's href an entity of the row is posted to: the entities of a table are posted to its href itself. */
	public String getEntityHref(BaseResultSet row) {
		return "";
	}

	protected static String edmType(Column c) {
		return PlatformUtil.orDefault(c.getProperty("other:internaldatatype"), FeedReaderBase.getTypeName(c.getDataType()));
	}

	/**
	 * The body of one entry (JSON, or Atom for an XML content type) holding the row's values of the
	 * mapped columns; the row's entity type comes from the columns (other:entitytype). With texts
	 * (an HTTP test file is recorded or replayed), the entries are indented, so a recorded body
	 * reads line by line.
	 */
	public String buildEntryBody(BaseResultSet row, String contentType, double version, PropertyList keys, Hashtable columns,
			Hashtable columnTypes, ColumnMapping mapping, String entryId, String extraMarkup, String method, boolean texts) throws InfoException {
		Hashtable<String, ODataProperty> props = new Hashtable<>();
		String type = null;
		for (int i = 0; i < mapping.columns.length; i++) {
			// Mapped columns map to properties by lower-cased name; a column missing from the
			// table is an error.
			String property = (String) columns.get(mapping.columns[i].toLowerCase());
			Column c = property == null ? null : (Column) columnTypes.get(property);
			if (c == null) {
				throw new InvalidRequestException("The table " + tableName + " has no column " + mapping.columns[i] + ".");
			}
			// An update leaves the key properties out of the body.
			if ("update".equals(method) && keys != null && keys.find(property) != null) {
				continue;
			}
			// The first mapped column that has an entity type gives the type of the entry.
			type = PlatformUtil.orDefault(type, c.getProperty("other:entitytype"));
			props.put(property, new ODataProperty(property, edmType(c), row.getString(mapping.indexes[i])));
		}
		return entryBody(contentType, version, type, props, entryId, extraMarkup, method, texts ? "  " : "");
	}

	protected static String entryBody(String contentType, double version, String type, Hashtable<String, ODataProperty> props, String entryId,
			String extraMarkup, String method, String indent) throws InfoException {
		// "NS.Sub.Item" gives namespace "NS.Sub" and entity "Item". A type without a dot has no
		// namespace, and a null type gives neither.
		String ns = type == null || type.lastIndexOf('.') < 0 ? "" : type.substring(0, type.lastIndexOf('.'));
		String entity = type == null ? "" : type.substring(type.lastIndexOf('.') + 1);
		if (contentType.contains("xml")) {
			return ODataFormatter.formatAtomEntry(entryId, extraMarkup, indent, ns, entity, props, version, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, method);
		}
		return ODataFormatter.formatJsonEntry(entryId, extraMarkup, indent, ns, entity, props, version, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.fffzzz", false, null, method);
	}

	/** Puts the connection's custom URL parameters and the detected OData version on the request, where it has none of its own. */
	public void applyParams(RequestParams params) {
		if (PlatformUtil.isEmpty(params.get("customurlparams")) && !PlatformUtil.isEmpty(connection.getProperty("CustomUrlParams"))) {
			params.put("customurlparams", connection.getProperty("CustomUrlParams"));
		}
		// An odataversion of "auto" counts as none and is replaced by the detected version.
		if ((PlatformUtil.isEmpty(params.get("odataversion")) || "auto".equalsIgnoreCase(params.get("odataversion"))) && !PlatformUtil.isEmpty(connection.getProperty("_DetectedODataVersion"))) {
			params.put("odataversion", connection.getProperty("_DetectedODataVersion"));
		}
	}

	/** The inputs of one write: the table's entity type and a propertyname/value/type per column given. */
	protected ParamSet entityInputs(List<Column> cols, List<Object> values) {
		ParamSet in = new ParamSet("_input");
		// The request's own inputs come first, and the entity's values are added on top of them.
		in.load(requestParams.getParams());
		String type = cols.isEmpty() ? null : cols.get(0).getProperty("other:entitytype");
		// A type without a dot, or whose only dot comes first, leaves schemanamespace and
		// entityname unset.
		if (!PlatformUtil.isEmpty(type) && type.lastIndexOf('.') > 0) {
			in.set("schemanamespace", type.substring(0, type.lastIndexOf('.')));
			in.set("entityname", type.substring(type.lastIndexOf('.') + 1));
		}
		// cols and values run in parallel: value i belongs to column i.
		for (int i = 0; i < cols.size(); i++) {
			in.addValue("propertyname", FeedReaderBase.getColumnName(cols.get(i)));
			in.addValue("propertyvalue", ParsedQuery.valueText(values.get(i)));
			in.addValue("propertytype", edmType(cols.get(i)));
		}
		return in;
	}

	protected Column column(String name) throws InfoException {
		Column c = new ColumnLookup(connection.getTableColumns(tableName)).find(name);
		if (c == null) {
			throw new InvalidRequestException("The table " + tableName + " has no column " + name + ".");
		}
		return c;
	}

	/** The name of the table's first key column, "Id" when it has none. */
	protected String keyColumn() throws InfoException {
		for (Column c : connection.getTableColumns(tableName)) {
			if (c.isKey()) {
				return c.getName();
			}
		}
		// The key of a table without a key column is taken to be "Id".
		return "Id";
	}

	/**
	 * Posts one entity: the values of the statement's single row of VALUES and the variables
	 * (extra columns with their values), to the table's href. The entity the service gave back
	 * is the job's row and the outcome of the write; resultRows, when given, gets it too.
	 */
	public void sendSingle(Context context, Hashtable<String, Column> variables, InsertOptions options, String suffix, String prefix,
			String entryId, String method, Vector resultRows) throws InfoException {
		ParsedQuery query = (ParsedQuery) query(context);
		RowsStatement st = (RowsStatement) query.getStatement();
		List<Column> cols = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		// Exactly one row of VALUES is taken; several rows go through a $batch.
		if (st.getRows().size() != 1) {
			throw new InvalidRequestException("An INSERT into " + tableName + " needs its columns and one row of VALUES.");
		}
		TranslatedExpression[] row = st.getRows().get(0);
		int i = 0;
		for (CacheEntry c : st.getColumns()) {
			cols.add(column(c instanceof ColumnAssignment ? ((ColumnAssignment) c).getColumnName() : c.getName()));
			try {
				// Values are matched to the statement's columns by position.
				values.add(query.evaluate(row[i++]));
			} catch (InfoException e) {
				// InfoException is passed on as it is, and any other failure of the evaluation
				// becomes an invalid request.
				throw e;
			} catch (Exception e) {
				throw new InvalidRequestException(e);
			}
		}
		// The variables come after the statement's columns, in the order the table's values give
		// them.
		for (Column v : variables.values()) {
			cols.add(column(v.getName()));
			values.add(v.getValue());
		}
		if (cols.isEmpty()) {
			throw new InvalidRequestException("An INSERT into " + tableName + " needs its columns and VALUES.");
		}
		ParamSet in = entityInputs(cols, values);
		TableInfo info = resolveTable(connection, context, requestParams, tableName, null, true);
		// The prefix, the href and the suffix are joined with nothing in between.
		in.set("customUrl", prefix + info.getAttribute(ODataTableListing.TABLE_HREF_KEY) + suffix);
		RequestParams[] out = context.execute(new Cursor() {
			public void execute(Context ctx) throws ConnectorException {
				new ODataClient(ctx).insert(options.getHttpMethod());
			}

			public String getDescription() {
				return method;
			}
		}, new UserAuth(in));
		// A single entity has no batch id.
		record(context, out, "", resultRows);
	}

	/**
	 * Sends the $batch the request's postdata holds to the URL and records what each part gave:
	 * the job's rows and the outcome of the write (the batch id is the request's batchid).
	 * resultRows, when given, holds per part the values sent (its key under "Id" with useIdUrl),
	 * which stand in for a part the service gave nothing back for.
	 */
	public void sendBatch(Context context, Database database, Hashtable columnTypes, String url, boolean useIdUrl, Vector resultRows)
			throws InfoException {
		// The URL stays set on the request's inputs after the send.
		requestParams.put("url", url);
		RequestParams[] out = context.execute(new XmlWriter(), requestParams);
		record(context, out, requestParams.get("batchid"), resultRows);
	}

	/** Writes each row the service gave back (without its "meta:" values) and keeps the outcome on the connection. */
	protected void record(Context context, RequestParams[] out, String batchId, Vector sent) throws InfoException {
		String key = keyColumn();
		List<AuthSettings> result = new ArrayList<>();
		for (int i = 0; i < out.length; i++) {
			ParamSet row = out[i].getParams();
			String id = row.getValue(key);
			// When a part gives back no key, the key of the row sent at the same position stands
			// in. With useIdUrl that key is read under "Id".
			if (PlatformUtil.isEmpty(id) && sent != null && i < sent.size()) {
				Object s = ((Hashtable) sent.get(i)).get(useIdUrl ? "Id" : key);
				id = s == null ? null : s.toString();
			}
			for (String n : row.names()) {
				if (!n.startsWith("meta:")) {
					context.setValue(n, row.getValue(n));
				}
			}
			// The row is added only after all its values are set.
			context.addRow();
			result.add(outcome(key, id, row.getValue("error_code"), row.getValue("error_message")));
		}
		// Without a batch id, the outcome has an empty one.
		connection.setLastResult(new BatchResult(new QualifiedName(tableName), PlatformUtil.orDefault(batchId, ""), new Operation(operationType, tableName), result));
	}

	/** The record of one entity written: its key value under the key's name, Success, ErrorStatusCode and ErrorMessage. */
	protected static AuthSettings outcome(String key, String id, String status, String error) {
		ParamSet p = new ParamSet("");
		p.set(key, id);
		// Success is true exactly when there is no error message, whatever the status code.
		p.set("Success", String.valueOf(PlatformUtil.isEmpty(error)));
		p.set("ErrorStatusCode", status);
		p.set("ErrorMessage", error);
		return new UserAuth(p);
	}
}
