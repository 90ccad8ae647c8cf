package SeldaLor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base of the REST writes that address entities by their key (UPDATE and DELETE): the entities
 * a statement's WHERE gives are changed one request each, and rows of a source are sent as a
 * $batch of keyed parts. settings is the connection; useChangeSets, useIdKeys and
 * sendSessionCookies are the base's singleChangeset, useIdUrl and sapAuth; useIfMatch sends
 * If-Match with each keyed part.
 */
public abstract class OperationBase extends RestProviderBase {
	protected ConnectionContext settings;
	protected boolean useChangeSets;
	protected boolean useIdKeys;
	protected boolean useIfMatch = true;
	protected boolean sendSessionCookies;
	/** The table of the batch being built (createRequest). */
	protected RequestDescriptor metadata;

	@Override
	public void prepare(Context context) throws InfoException {
		super.prepare(context);
		// These copy the base's settings into the names the batch code reads, so prepare must run
		// before them.
		settings = connection;
		useChangeSets = singleChangeset;
		useIdKeys = useIdUrl;
		sendSessionCookies = sapAuth;
	}

	/**
	 * Updates (mode "update", with the statement's SET list and the given column values) or deletes
	 * (mode "delete") each entity whose key the filter gives ("key = value" or "key IN (...)" at
	 * its top level), else each entity the service finds with the filter as $filter. namespace and
	 * entityName, when given, name the entity type sent. Each entity written is a row and a key of
	 * the tracker, and the outcome is kept on the connection.
	 */
	public void executeRequest(Context context, Hashtable<String, Column> values, ChangeTracker tracker, String namespace, String prefix,
			String entityName, String mode, TranslatedExpression filter) throws ConnectorException {
		ParsedQuery query = (ParsedQuery) query(context);
		Column key = column(keyColumn());
		TableInfo table = resolveTable(connection, context, requestParams, tableName, null, true);
		String href = table.getAttribute(ODataTableListing.TABLE_HREF_KEY);
		List<Object> keys;
		List<Column> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		try {
			keys = keyValues(query, filter, key, href);
			// Only a DELETE carries a LIMIT; an UPDATE always takes every key.
			TranslatedExpression limit = query.getStatement() instanceof DeleteStatement ? ((DeleteStatement) query.getStatement()).getLimit() : null;
			// For example, LIMIT 2 over five keys keeps the first two, and a limit above the count
			// keeps all of them.
			if (limit != null) {
				// DELETE ... LIMIT n: the first n entities found
				keys = keys.subList(0, Math.min(keys.size(), ValueConverter.toInt(query.evaluate(limit), keys.size())));
			}
			if ("update".equals(mode)) {
				// Each expression is a SET assignment, and its value is evaluated once for all
				// entities.
				for (CacheEntry c : query.getExpressions()) {
					ColumnAssignment a = (ColumnAssignment) c;
					cols.add(column(a.getColumnName()));
					vals.add(query.evaluate(a.getValueExpression()));
				}
			}
		} catch (ConnectorException e) {
			// Connector errors pass through unchanged; any other error becomes an
			// InvalidRequestException.
			throw e;
		} catch (Exception e) {
			throw new InvalidRequestException(e);
		}
		// The given column values are appended after the SET list.
		for (Column v : values.values()) {
			cols.add(column(v.getName()));
			vals.add(v.getValue());
		}
		String method = requestParams.get("httpmethod");
		List<AuthSettings> result = new ArrayList<>();
		for (Object k : keys) {
			// Null keys, such as a NULL in an IN list, get no request, row or tracker entry.
			if (k == null) {
				continue;
			}
			String id = ParsedQuery.valueText(k);
			ParamSet in = entityInputs(cols, vals);
			if (!PlatformUtil.isEmpty(namespace)) {
				in.set("schemanamespace", namespace);
			}
			if (!PlatformUtil.isEmpty(entityName)) {
				in.set("entityname", entityName);
			}
			// With href Orders, an Int32 key 7 gives Orders(7) and a string key a'b gives
			// Orders('a''b'), each after the prefix.
			in.set("id", prefix + href + "(" + literal(key, id) + ")");
			context.execute(new Cursor() {
				public void execute(Context ctx) throws ConnectorException {
					ODataClient client = new ODataClient(ctx);
					if ("delete".equals(mode)) {
						client.delete(null);
					} else {
						// The httpmethod input, upper-cased, picks the update verb; when it is
						// empty, null lets the client choose.
						client.update(PlatformUtil.isEmpty(method) ? null : method.toUpperCase());
					}
				}

				public String getDescription() {
					return mode;
				}
			}, new UserAuth(in));
			// The row is added only after the request returns. A failing request throws, which
			// skips the remaining keys; entities written before it stay written.
			tracker.add(id);
			context.setValue(key.getName(), id);
			context.addRow();
			result.add(outcome(key.getName(), id, null, null));
		}
		// The outcome is stored even when no entity was written, with an empty result list.
		connection.setLastResult(new BatchResult(new QualifiedName(tableName), "", new Operation(operationType, tableName), result));
	}

	/** A key value in a key URL: as it is for a number, as guid'..' for a Guid, else quoted. */
	protected static String literal(Column key, String value) {
		String type = edmType(key);
		// Numeric EDM types go in bare (Edm.Int32 42 gives 42). Edm.Guid becomes guid'...', and
		// all other types are quoted with each ' doubled.
		if (type.startsWith("Edm.Int") || type.equals("Edm.Decimal") || type.equals("Edm.Double") || type.equals("Edm.Single")) {
			return value;
		}
		return (type.equals("Edm.Guid") ? "guid'" : "'") + value.replace("'", "''") + "'";
	}

	/** The key values the WHERE gives: "key = value" or "key IN (...)" at its top level (ANDed), else those of the entities the service finds with it. */
	private List<Object> keyValues(ParsedQuery query, TranslatedExpression where, Column key, String href) throws Exception {
		List<TranslatedExpression> parts = new ArrayList<>();
		FeedReaderBase.splitAnd(where, parts);
		// Only top-level AND terms are examined. The first term that gives key values decides the
		// keys, and the other terms are not applied to them.
		for (TranslatedExpression p : parts) {
			if (!(p instanceof ComparisonExpression)) {
				continue;
			}
			ComparisonExpression c = (ComparisonExpression) p;
			boolean left = c.getLeft() instanceof ColumnAssignment && ((ColumnAssignment) c.getLeft()).getColumnName().equalsIgnoreCase(key.getName());
			boolean right = c.getRight() instanceof ColumnAssignment && ((ColumnAssignment) c.getRight()).getColumnName().equalsIgnoreCase(key.getName());
			List<Object> out = new ArrayList<>();
			// key = value is accepted in either order; IN only with the key on the left and a list
			// on the right.
			if (c.getOperator() == Operator.EQUAL && (left && SqlQuery.isValue(c.getRight()) || right && SqlQuery.isValue(c.getLeft()))) {
				out.add(query.evaluate(left ? c.getRight() : c.getLeft()));
			} else if (c.getOperator() == Operator.IN && left && c.getRight() instanceof ListExpression) {
				for (TranslatedExpression x : ((ListExpression) c.getRight()).getItems()) {
					out.add(query.evaluate(x));
				}
			}
			// A term that gives no values, such as key = otherColumn, is passed over.
			if (!out.isEmpty()) {
				return out;
			}
		}
		return findKeys(query, where, key, href);
	}

	/** The keys of the entities the WHERE matches (all without one), read from the service with the WHERE as $filter (which must take it whole). */
	private List<Object> findKeys(ParsedQuery query, TranslatedExpression where, Column key, String href) throws Exception {
		QueryOptions options = new QueryOptions();
		options.setColumns(new ColumnCollection(connection.getTableColumns(tableName)));
		options.setRequest(new SqlQuery(query));
		// A WHERE that the service cannot take whole as $filter is refused.
		if (where != null && !options.canTranslate(where)) {
			throw new InvalidRequestException("The WHERE of an UPDATE or DELETE on " + tableName + " must give the key " + key.getName()
					+ " or be one the service can filter by.");
		}
		List<Object> out = new ArrayList<>();
		ParamSet in = new ParamSet("_input");
		in.load(requestParams.getParams());
		in.set("url", href);
		in.set("urltype", "entityhref");
		in.set("filter", where == null ? "" : options.getFilter());
		// Only the key is selected, since only key values are collected.
		in.set("select", FeedReaderBase.getColumnName(key));
		String next = null;
		do {
			// After the first page, the next-page link is followed as it is instead of the table
			// href.
			if (next != null) {
				in.set("directurl", next);
				in.set("urltype", "direct");
				in.set("url", next);
			}
			RequestParams[] rows = runContext.execute(new PageRequest(), new UserAuth(in));
			next = null;
			for (RequestParams r : rows) {
				out.add(r.get(FeedReaderBase.getColumnName(key)));
				// next ends as the last row's meta:nextpage; a page with no rows ends the loop.
				next = r.get("meta:nextpage");
			}
		} while (!PlatformUtil.isEmpty(next));
		return out;
	}

	/** The table a batch writes (path, or its last part), with its href; it becomes the operation's metadata. */
	public RequestDescriptor createRequest(ConnectionContext settings, Context context, RequestParams params, String path, String alias,
			boolean mustExist) throws InfoException {
		metadata = new RequestDescriptor(resolveTable(settings, context, params, path, alias, mustExist));
		return metadata;
	}

	/** The key columns (property name to column), the property name of each column (by lower-case column name) and the columns by property name. */
	public void collectColumns(String table, Context context, Hashtable keys, Hashtable columnNodes, ColumnMap columnMap) throws InfoException {
		loadColumns(table, context, columnNodes, columnMap, null);
		for (Column c : connection.getTableColumns(table)) {
			if (c.isKey()) {
				keys.put(FeedReaderBase.getColumnName(c), c);
			}
		}
	}

	/** The row's values of the mapped columns, by column name. */
	public RequestParams buildParams(RequestDescriptor table, BaseResultSet row, ColumnMapping mapping) throws InfoException {
		ParamSet p = new ParamSet("row");
		for (int i = 0; i < mapping.columnNames.length; i++) {
			p.set(mapping.columnNames[i], row.getString(mapping.columnIndexes[i]));
		}
		return new UserAuth(p);
	}

	/**
	 * The URL of the entity the row's values address: its id (the "Id" value, a URL) with
	 * useIdUrl, else the table's href with its key values (one key: "(v)"; several: "(k=v,...)"),
	 * then the suffix.
	 */
	public String buildResourceKey(Hashtable keys, RequestDescriptor table, double version, boolean useIdUrl, RequestParams row, String suffix)
			throws InfoException {
		// The Id is used only when it contains "://", that is, when it is a full URL.
		if (useIdUrl && !PlatformUtil.isEmpty(row.get("Id")) && row.get("Id").contains("://")) {
			return row.get("Id") + suffix;
		}
		if (keys.isEmpty()) {
			throw new InvalidRequestException("The table " + table.getTableName() + " has no key to address its entities by.");
		}
		StringBuilder sb = new StringBuilder();
		for (Enumeration e = keys.keys(); e.hasMoreElements();) {
			String property = (String) e.nextElement();
			Column c = (Column) keys.get(property);
			String v = row.get(c.getName());
			if (v == null) {
				throw new InvalidRequestException("A row gives no value for the key " + c.getName() + ".");
			}
			// One key gives Orders(7); several give Orders(A=1,B='x'), in the Hashtable's
			// enumeration order.
			sb.append(sb.length() > 0 ? "," : "").append(keys.size() > 1 ? property + "=" : "").append(literal(c, v));
		}
		return table.getHeader(ODataTableListing.TABLE_HREF_KEY) + "(" + sb + ")" + suffix;
	}

	/** An entity tag as If-Match takes it: quoted unless it is quoted or weak already; empty when there is none. */
	public String formatEtag(String etag) {
		if (PlatformUtil.isEmpty(etag)) {
			return "";
		}
		// For example, abc becomes "abc", while "abc" and W/"abc" are kept as they are.
		return etag.startsWith("\"") || etag.startsWith("W/") ? etag : "\"" + etag + "\"";
	}

	/** What follows the key of a keyed part's URL (the keysuffix input, such as a SAP client parameter). */
	public String getKeySuffix() {
		return PlatformUtil.orDefault(requestParams.get("keysuffix"), "");
	}

	/** The body of an update part: the row's values of the mapped columns other than the keys. */
	public String buildPayload(BaseResultSet row, String contentType, double version, ColumnMap columnMap, Hashtable keys, Hashtable columnNodes,
			ColumnMapping mapping, String extraMarkup, String method) throws InfoException {
		Hashtable<String, ODataProperty> props = new Hashtable<>();
		String type = null;
		for (int i = 0; i < mapping.columnNames.length; i++) {
			String property = (String) columnNodes.get(mapping.columnNames[i].toLowerCase());
			Column c = property == null ? null : columnMap.get(property);
			if (c == null) {
				throw new InvalidRequestException("The table " + tableName + " has no column " + mapping.columnNames[i] + ".");
			}
			// Keys and an etag column are left out of the body; the key goes in the URL.
			if (keys.containsKey(property) || "etag".equalsIgnoreCase(c.getName())) {
				continue;
			}
			// The entity type comes from the first column whose other:entitytype is set.
			type = PlatformUtil.orDefault(type, c.getProperty("other:entitytype"));
			props.put(property, new ODataProperty(property, edmType(c), row.getString(mapping.columnIndexes[i])));
		}
		return entryBody(contentType, version, type, props, "", extraMarkup, method, "");
	}

	public void applyDefaults(RequestParams params) {
		applyParams(params);
	}

	/** Records what the $batch gave: a row per part and the outcome (resultArray holds the values each part sent). */
	public void sendRequest(Context context, Connection connection, Hashtable columnNodes, QueryResultPair result, boolean useIdKeys,
			Vector resultArray) throws InfoException {
		record(context, result.getRows(), result.getRequest().get("batchid"), resultArray);
	}
}
