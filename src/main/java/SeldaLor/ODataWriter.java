package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs an INSERT, UPDATE or DELETE of the engine (the parsed query of the run) against a table of
 * the OData service (sys_data's POST, MERGE and DELETE of the REST schema).
 * An INSERT of one row is one POST to the table's href; of several rows, one $batch with a
 * changeset holding a POST per row. UPDATE and DELETE address each entity by its key, which the
 * WHERE gives ("key = value" or "key IN (...)"), with If-Match * (PATCH from OData 3.0, else
 * MERGE; UpdateHTTPMethod overrides). Each entity written is a row (its values, or error_message
 * for a failed part of a batch that goes on after errors), and the outcome is kept on the
 * connection as its last result (sys_identity).
 */
public class ODataWriter extends ODataOperation implements Cursor {
	private ParsedQuery query;
	private String table;
	private Column[] columns;
	private String tableHref;

	@Override
	public String getDescription() {
		return "sys_data write";
	}

	@Override
	public void execute(Context context) throws ConnectorException {
		prepare(context);
		Object q = context.getObject("query");
		if (!(q instanceof ParsedQuery)) {
			throw new InvalidRequestException("The request has no statement to run.");
		}
		query = (ParsedQuery) q;
		BaseElement st = query.getStatement();
		table = st.getTable() != null ? st.getTable().getName() : st.getTableName();
		TableMetadata meta = connection.getListMetadata();
		if (!meta.contains(table)) {
			throw new InfoException("SharePointException", "The table " + table + " does not exist.");
		}
		columns = connection.getTableColumns(table);
		tableHref = meta.getProperty(table, ODataTableListing.TABLE_HREF_KEY);
		try {
			if (st instanceof InsertStatement) {
				insert(context, (InsertStatement) st);
			} else if (st instanceof UpdateStatement) {
				update(context, ((UpdateStatement) st).getSetList(), st.getCriteria());
			} else if (st instanceof DeleteStatement) {
				update(context, null, st.getCriteria());
			} else {
				throw new InvalidRequestException("The statement is not an INSERT, UPDATE or DELETE: " + st);
			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidRequestException(e);
		}
	}

	private Column column(String name) throws InfoException {
		for (Column c : columns) {
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		throw new InvalidRequestException("The table " + table + " has no column " + name + ".");
	}

	private static String edmType(Column c) {
		return PlatformUtil.orDefault(c.getProperty("other:internaldatatype"), FeedReaderBase.getTypeName(c.getDataType()));
	}

	private static String text(Object v) {
		if (v instanceof java.sql.Timestamp) {
			return ((java.sql.Timestamp) v).toLocalDateTime().toString();
		}
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return v == null ? null : String.valueOf(v);
	}

	/** The inputs of one write: the table's entity type and a propertyname/value/type per column set. */
	private ParamSet entityInputs(List<Column> cols, List<Object> values) {
		ParamSet in = new ParamSet("_input");
		in.load(inputs.getParams());
		String type = cols.isEmpty() ? null : cols.get(0).getProperty("other:entitytype");
		if (!PlatformUtil.isEmpty(type) && type.lastIndexOf('.') > 0) {
			in.set("schemanamespace", type.substring(0, type.lastIndexOf('.')));
			in.set("entityname", type.substring(type.lastIndexOf('.') + 1));
		}
		for (int i = 0; i < cols.size(); i++) {
			in.addValue("propertyname", FeedReaderBase.getColumnName(cols.get(i)));
			in.addValue("propertyvalue", text(values.get(i)));
			in.addValue("propertytype", edmType(cols.get(i)));
		}
		return in;
	}

	// ---- INSERT

	private void insert(Context context, InsertStatement st) throws Exception {
		List<Column> cols = new ArrayList<>();
		for (CacheEntry c : st.getColumns()) {
			cols.add(column(c instanceof ColumnAssignment ? ((ColumnAssignment) c).getColumnName() : c.getName()));
		}
		List<List<Object>> rows = new ArrayList<>();
		for (TranslatedExpression[] r : st.getRows()) {
			List<Object> values = new ArrayList<>();
			for (TranslatedExpression e : r) {
				values.add(query.evaluate(e));
			}
			rows.add(values);
		}
		if (cols.isEmpty() || rows.isEmpty()) {
			throw new InvalidRequestException("An INSERT into " + table + " needs its columns and VALUES.");
		}
		List<AuthSettings> result = new ArrayList<>();
		String key = keyColumn();
		if (rows.size() == 1) {
			ParamSet in = entityInputs(cols, rows.get(0));
			in.set("customUrl", tableHref);
			RequestParams[] out = context.execute(new Cursor() {
				public void execute(Context ctx) throws ConnectorException {
					new ODataClient(ctx).insert(null);
				}

				public String getDescription() {
					return "insert";
				}
			}, new UserAuth(in));
			for (RequestParams r : out) {
				emit(context, r.getParams());
				result.add(outcome(key, r.get(key), null, null));
			}
			connection.setLastResult(new BatchResult(new QualifiedName(table), "", new Operation(OperationType.INSERT, table), result));
			return;
		}
		String batch = PlatformUtil.newGuid();
		String changeset = PlatformUtil.newGuid();
		double version = PlatformUtil.toDouble(PlatformUtil.orDefault(inputs.get("odataversion"), "3.0"), 3.0, java.util.Locale.ROOT);
		StringBuilder body = new StringBuilder("--batch_").append(batch).append("\r\nContent-Type: multipart/mixed; boundary=changeset_").append(changeset).append("\r\n\r\n");
		for (int i = 0; i < rows.size(); i++) {
			ParamSet in = entityInputs(cols, rows.get(i));
			Hashtable<String, ODataProperty> props = new Hashtable<>();
			for (int p = 0; p < cols.size(); p++) {
				props.put(in.getValues("propertyname", false).get(p).toString(), new ODataProperty((String) in.getValues("propertyname", false).get(p),
						(String) in.getValues("propertytype", false).get(p), (String) in.getValues("propertyvalue", false).get(p)));
			}
			String json = ODataFormatter.formatJsonEntry("", "", "", in.getValue("schemanamespace"), in.getValue("entityname"), props, version,
					null, null, null, false, null, "insert");
			String host = tableHref.substring(tableHref.indexOf("://") + 3);
			host = host.contains("/") ? host.substring(0, host.indexOf('/')) : host;
			body.append("--changeset_").append(changeset).append("\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n")
				.append("POST ").append(tableHref).append(" HTTP/1.1\r\nHost: ").append(host).append("\r\nContent-Type: application/json\r\naccept: application/json\r\nContent-ID: ")
				.append(i + 1).append("\r\nContent-Length: ").append(PlatformUtil.toUtf8(json).length).append("\r\n\r\n").append(json).append("\r\n\r\n");
		}
		body.append("--changeset_").append(changeset).append("--\r\n\r\n--batch_").append(batch).append("--\r\n");
		ParamSet in = new ParamSet("_input");
		in.load(inputs.getParams());
		in.set("postdata", body.toString());
		in.set("batchid", batch);
		in.set("continueonerror", PlatformUtil.orDefault(connection.getProperty("ContinueOnError"), "false"));
		RequestParams[] out = context.execute(new Cursor() {
			public void execute(Context ctx) throws ConnectorException {
				new ODataClient(ctx).executeBatch();
			}

			public String getDescription() {
				return "$batch";
			}
		}, new UserAuth(in));
		for (RequestParams r : out) {
			String error = r.get("error_message");
			emit(context, r.getParams());
			result.add(outcome(key, r.get(key), r.get("error_code"), error));
		}
		connection.setLastResult(new BatchResult(new QualifiedName(table), batch, new Operation(OperationType.INSERT, table), result));
	}

	// ---- UPDATE and DELETE

	/** Updates (with a SET list) or deletes (without one) each entity whose key the WHERE gives. */
	private void update(Context context, CacheMap<CacheEntry> set, TranslatedExpression where) throws Exception {
		Column key = column(keyColumn());
		List<Object> keys = keyValues(where, key);
		List<Column> cols = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		if (set != null) {
			for (CacheEntry c : set) {
				ColumnAssignment a = (ColumnAssignment) c;
				cols.add(column(a.getColumnName()));
				values.add(query.evaluate(a.getValueExpression()));
			}
		}
		List<AuthSettings> result = new ArrayList<>();
		for (Object k : keys) {
			if (k == null) {
				continue;
			}
			String literal = edmType(key).startsWith("Edm.Int") ? text(k) : "'" + text(k).replace("'", "''") + "'";
			ParamSet in = entityInputs(cols, values);
			in.set("id", tableHref + "(" + literal + ")");
			String method = connection.getProperty("UpdateHTTPMethod");
			context.execute(new Cursor() {
				public void execute(Context ctx) throws ConnectorException {
					ODataClient client = new ODataClient(ctx);
					if (set == null) {
						client.delete(null);
					} else {
						client.update(PlatformUtil.isEmpty(method) ? null : method.toUpperCase());
					}
				}

				public String getDescription() {
					return set == null ? "delete" : "update";
				}
			}, new UserAuth(in));
			context.setValue(key.getName(), text(k));
			context.addRow();
			result.add(outcome(key.getName(), text(k), null, null));
		}
		connection.setLastResult(new BatchResult(new QualifiedName(table), "", new Operation(set == null ? OperationType.DELETE : OperationType.UPDATE, table), result));
	}

	/** The record of one entity written: its key value under the key's name, Success, ErrorStatusCode and ErrorMessage. */
	private static AuthSettings outcome(String key, String id, String status, String error) {
		ParamSet p = new ParamSet("");
		p.set(key, id);
		p.set("Success", String.valueOf(PlatformUtil.isEmpty(error)));
		p.set("ErrorStatusCode", status);
		p.set("ErrorMessage", error);
		return new UserAuth(p);
	}

	/** The key values the WHERE gives: "key = value" or "key IN (...)" at its top level (ANDed). */
	private List<Object> keyValues(TranslatedExpression where, Column key) throws Exception {
		List<TranslatedExpression> parts = new ArrayList<>();
		FeedReaderBase.splitAnd(where, parts);
		for (TranslatedExpression p : parts) {
			if (!(p instanceof ComparisonExpression)) {
				continue;
			}
			ComparisonExpression c = (ComparisonExpression) p;
			boolean left = c.getLeft() instanceof ColumnAssignment && ((ColumnAssignment) c.getLeft()).getColumnName().equalsIgnoreCase(key.getName());
			boolean right = c.getRight() instanceof ColumnAssignment && ((ColumnAssignment) c.getRight()).getColumnName().equalsIgnoreCase(key.getName());
			List<Object> out = new ArrayList<>();
			if (c.getOperator() == Operator.EQUAL && (left && SqlQuery.isValue(c.getRight()) || right && SqlQuery.isValue(c.getLeft()))) {
				out.add(query.evaluate(left ? c.getRight() : c.getLeft()));
			} else if (c.getOperator() == Operator.IN && left && c.getRight() instanceof ListExpression) {
				for (TranslatedExpression x : ((ListExpression) c.getRight()).getItems()) {
					out.add(query.evaluate(x));
				}
			}
			if (!out.isEmpty()) {
				return out;
			}
		}
		return findKeys(where, key);
	}

	/** The keys of the entities the WHERE matches, read from the service with the WHERE as $filter (which must take it whole). */
	private List<Object> findKeys(TranslatedExpression where, Column key) throws Exception {
		QueryOptions options = new QueryOptions();
		options.setColumns(new ColumnCollection(columns));
		options.setRequest(new SqlQuery(query));
		if (where == null || !options.canTranslate(where)) {
			throw new InvalidRequestException("The WHERE of an UPDATE or DELETE on " + table + " must give the key " + key.getName() + " or be one the service can filter by.");
		}
		List<Object> out = new ArrayList<>();
		ParamSet in = new ParamSet("_input");
		in.load(inputs.getParams());
		in.set("url", tableHref);
		in.set("urltype", "entityhref");
		in.set("filter", options.getFilter());
		in.set("select", FeedReaderBase.getColumnName(key));
		String next = null;
		do {
			if (next != null) {
				in.set("directurl", next);
				in.set("urltype", "direct");
				in.set("url", next);
			}
			RequestParams[] rows = runContext.execute(new PageRequest(), new UserAuth(in));
			next = null;
			for (RequestParams r : rows) {
				out.add(r.get(FeedReaderBase.getColumnName(key)));
				next = r.get("meta:nextpage");
			}
		} while (!PlatformUtil.isEmpty(next));
		return out;
	}

	private String keyColumn() {
		for (Column c : columns) {
			if (c.isKey()) {
				return c.getName();
			}
		}
		return "Id";
	}

	/** Writes a row the service gave back, without its "meta:" values. */
	private static void emit(Context context, ParamSet row) throws InfoException {
		for (String n : row.names()) {
			if (!n.startsWith("meta:")) {
				context.setValue(n, row.getValue(n));
			}
		}
		context.addRow();
	}
}
