package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data source of a SharePoint connection (SOAP schema): its tables are the site's lists (and
 * the version views), read through the connection's scripts, and the schema's table scripts and
 * system tables (Users, Views, sys_tables, ...: see scriptQuery). A SELECT runs as the sys_data script
 * (ExecuteSelect, then SharePointQuery or, for a version view, SharePointListReader), one page at a
 * time: each page's last row carries the marker of the next ("rows@next"), and the rows pushed are
 * counted in a state store shared by the pages, so a row limit holds over all of them.
 * As the engine's evaluator it lets the site run a query whole when the site can take all of it
 * (one list, plain columns, a WHERE that CAML can say, ORDER BY of columns, a LIMIT); otherwise the
 * site gets the WHERE parts CAML can say and the engine does the rest. INSERT, UPDATE, DELETE, EXEC
 * and CALL run through SharePointStatements; with Schema=REST, INSERT, UPDATE and DELETE go to the
 * ODataWriter script writes, and sys_identity gives the outcome of the last one.
 */
public class SharePointDataSource implements DataSource, Evaluator {
	private final ConnectionContext connection;
	/** Set while a query this source was handed runs through the engine, so the engine's parts come back here as they are. */
	private final ThreadLocal<Boolean> delegated = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public SharePointDataSource(ConnectionContext connection) {
		this.connection = connection;
	}

	public ConnectionContext getConnection() {
		return connection;
	}

	@Override
	public void connect() throws Exception {
		connection.getListMetadata();
	}

	@Override
	public void disconnect() throws Exception {
		connection.refresh();
	}

	@Override
	public void refreshTableInfo() throws Exception {
		connection.refresh();
	}

	@Override
	public TableInfo[] getTables(String path, String catalog, String schema, String[] tableTypes) throws Exception {
		TableMetadata meta = connection.getListMetadata();
		List<TableInfo> out = new ArrayList<>();
		for (String name : meta.getTableNames()) {
			// A table with no tabletype property counts as TABLE; types match case-insensitively,
			// and a null or empty type list keeps every table.
			String type = PlatformUtil.orDefault(meta.getProperty(name, "tabletype"), "TABLE");
			if (tableTypes == null || tableTypes.length == 0 || Arrays.stream(tableTypes).anyMatch(type::equalsIgnoreCase)) {
				out.add(new TableInfo(connection.getCatalogName(), connection.getSchemaName(), name, type,
						meta.getProperty(name, "description")));
			}
		}
		return out.toArray(new TableInfo[0]);
	}

	@Override
	public Column[] getColumns(String catalog, String schema, String table) throws Exception {
		// sys_identity is not a list: its columns come from BatchResultTable, not from the
		// connection.
		Column[] cols = IDENTITY.equalsIgnoreCase(table) ? identityColumns() : connection.getTableColumns(table);
		Column[] out = new Column[cols.length];
		for (int i = 0; i < cols.length; i++) {
			out[i] = new Column(cols[i]);
		}
		return out;
	}

	/** The stored procedures of the connection's schema (its .RSB scripts but the hidden ones), with their descriptions. */
	@Override
	public ProcedureInfo[] getProcedures(String path, String schema, String catalog) throws Exception {
		List<ProcedureInfo> out = new ArrayList<>();
		for (ProcedureInfo p : connection.getProcedures(catalog, schema, null)) {
			// A script without the ishidden attribute is listed.
			if (PlatformUtil.parseBoolean(p.getAttribute("other:ishidden"), false)) {
				continue;
			}
			out.add(new ProcedureInfo(connection.getCatalogName(), connection.getSchemaName(), p.getName(), p.getAttribute("description"), null));
		}
		return out.toArray(new ProcedureInfo[0]);
	}

	/** The inputs of a stored procedure's script, as text input parameters in their declared order. */
	@Override
	public ProcedureParam[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		String script = connection.getProcedureScript(procedure);
		// A procedure without a script has no parameters.
		List<String> inputs = script == null ? List.of() : connection.getProcedureInputs(script);
		ProcedureParam[] out = new ProcedureParam[inputs.size()];
		for (int i = 0; i < out.length; i++) {
			// Every input is a VARCHAR input parameter, numbered from 1 in the order the script
			// declares it.
			out[i] = new ProcedureParam(connection.getCatalogName(), connection.getSchemaName(), procedure, inputs.get(i), ProcedureParam.INPUT, Types.VARCHAR, 0, 0, 0, i + 1);
		}
		return out;
	}

	// ---- what the site can run

	@Override
	public EvalResult evaluate(Command command) throws Exception {
		BaseElement e = command.getStatement();
		if (!(e instanceof QueryStatement)) {
			return new EvalResult(EvalStatus.None);
		}
		QueryStatement q = (QueryStatement) e;
		if (scriptTable(q) != null) {
			// a script's table: handed whole, it is read with the WHERE's values and the engine does the rest
			return new EvalResult(delegated.get() ? EvalStatus.None : EvalStatus.Complete);
		}
		if (runsWhole(q)) {
			return new EvalResult(EvalStatus.Complete);
		}
		// These operators, GROUP BY and arithmetic are left to the engine, as is every function
		// call found in the WHERE.
		List<Object> unsupported = new ArrayList<>();
		unsupported.add(Operator.NOT_LIKE);
		unsupported.add(Operator.NOT_IN);
		unsupported.add(Operator.NOT_BETWEEN);
		unsupported.add(Operator.EXISTS);
		unsupported.add(PartialClause.GROUP_BY);
		for (String op : new String[] { "+", "-", "*", "/", "%", "||" }) {
			unsupported.add(op);
		}
		functions(q.getCriteria(), unsupported);
		return new EvalResult(EvalStatus.Partial, unsupported);
	}

	/**
	 * Walks the whole tree, so a function nested inside another expression is collected too; a
	 * null WHERE adds nothing.
	 */
	private static void functions(TranslatedExpression e, List<Object> out) {
		if (e == null) {
			return;
		}
		if (e instanceof FunctionExpression) {
			out.add(e);
		}
		for (TranslatedExpression c : ExprEvaluator.children(e)) {
			functions(c, out);
		}
	}

	/** The script of the one table a SELECT reads when that is a table script or a system table, else null. */
	private String scriptTable(QueryStatement q) throws Exception {
		// Only a lone, plain table outside a UNION can be a script table.
		if (q.getTables().size() != 1 || q.getTables().get(0).isSubquery() || q.getUnion() != null) {
			return null;
		}
		return connection.getTableScript(q.getTables().get(0).getName());
	}

	/** True when the site can run the whole SELECT: see the class comment. */
	private boolean runsWhole(QueryStatement q) throws Exception {
		if (q.getTables().size() != 1 || q.getTables().get(0).isSubquery() || q.getUnion() != null || q.isDistinct()
				|| !q.getGroupBy().isEmpty() || q.getHaving() != null || q.getOffset() != null) {
			return false;
		}
		String table = q.getTables().get(0).getName();
		TableMetadata meta = connection.getListMetadata();
		// Version views, navigation tables and names outside the list metadata never run whole.
		if (!meta.contains(table) || PlatformUtil.parseBoolean(meta.getProperty(table, "isversionview"), false)
				|| PlatformUtil.orDefault(meta.getProperty(table, "other:TableKind"), "").startsWith("navigation")) {
			return false;
		}
		ListItems items = new ListItems(connection.getTableColumns(table));
		for (Expression s : q.getSelectList()) {
			// Each select item must be * or a column the list has; an expression or unknown column
			// leaves the query to the engine.
			if (!(s instanceof AllColumns) && !(s instanceof ColumnAssignment && items.findColumn(((ColumnAssignment) s).getColumnName()) != null)) {
				return false;
			}
		}
		// LIMIT wins over TOP; either must be a literal or a parameter so its value is known
		// before the read.
		TranslatedExpression limit = q.getLimit() != null ? q.getLimit() : q.getTop();
		if (limit != null && !(limit instanceof TypedLiteral || limit instanceof ParameterExpression)) {
			return false;
		}
		// ORDER BY runs on the site only for a list that is not large and whose sort CamlBuilder
		// accepts.
		if (!q.getOrderBy().isEmpty() && (connection.isLargeList(table) || !CamlBuilder.canSort(null, items, q.getOrderBy()))) {
			return false;
		}
		// no parameter values yet: the check takes a parameter for some value
		ParsedQuery pq = new ParsedQuery(q, null, connection, true);
		if ("REST".equalsIgnoreCase(connection.getSchemaName())) {
			// the REST schema sends the WHERE as $filter
			QueryOptions options = new SharePointQueryOptions();
			options.setColumns(new ColumnCollection(connection.getTableColumns(table)));
			options.setRequest(new SqlQuery(pq));
			return options.canTranslate(q.getCriteria());
		}
		return CamlBuilder.canTranslate(pq, items, q.getCriteria());
	}

	// ---- running a SELECT

	@Override
	public Table executeQuery(Connection conn, ParamList parameters, int pageSize) throws Exception {
		BaseElement st = conn.getCommand().getStatement();
		if (st instanceof CacheQuery) {
			// CACHE: the rows the body reads from the site go into the connection's cache database
			return connection.executeCache((CacheQuery) st, conn.getCommand().getSql(), parameters);
		}
		// Must come before the general REST write below, which would otherwise take an UPDATE
		// without WHERE.
		if (isRest() && st instanceof UpdateStatement && ((UpdateStatement) st).getWhere() == null) {
			return updateEach((UpdateStatement) st, parameters);
		}
		if (isRest() && (st instanceof InsertStatement || st instanceof UpdateStatement || st instanceof DeleteStatement)) {
			Table t = write(st, parameters, conn.getCommand());
			if (st instanceof InsertStatement) {
				// After an INSERT, the last non-null ID in sys_identity becomes the connection's
				// last identity.
				connection.setLastIdentity(lastId(identity()));
			}
			return t;
		}
		if (!(st instanceof QueryStatement)) {
			return new SharePointStatements(connection).execute(st, parameters);
		}
		QueryStatement q = (QueryStatement) st;
		String table = q.getTable() == null ? null : q.getTable().getName();
		if (table == null) {
			throw new InfoException("SharePoint Exception", "The query names no list.");
		}
		// sys_identity is answered from the last write's outcome before any script or list is
		// read.
		if (IDENTITY.equalsIgnoreCase(table)) {
			return identity();
		}
		String script = scriptTable(q);
		if (script != null) {
			return scriptQuery(q, table, script, parameters, pageSize);
		}
		Column[] columns = connection.getTableColumns(table);
		// Complete here means the site runs the SELECT as written; otherwise it only filters.
		boolean whole = evaluate(conn.getCommand()).getStatus() == EvalStatus.Complete;
		if (!whole && !pushedDown(q, table, columns) && !delegated.get()) {
			// a SELECT handed here whole that the site can't run (the engine's UPDATE ... WHERE
			// selects its SET values and the rows): the engine runs it and hands the site its part
			return viaEngine(q, parameters, pageSize);
		}
		// The flag tells ParsedQuery whether the site runs the whole query or only the WHERE parts
		// pushed down.
		ParsedQuery query = new ParsedQuery(q, parameters, connection, whole);

		List<Column> out = new ArrayList<>();
		// Run whole, the result follows the select list with its aliases; pushed down, it is every
		// list column and the engine projects. The cast holds because runsWhole accepted only *
		// and list columns.
		if (whole) {
			for (Expression s : q.getSelectList()) {
				if (s instanceof AllColumns) {
					for (Column c : columns) {
						out.add(resultColumn(c, null, table));
					}
				} else {
					Column c = new ListItems(columns).findColumn(((ColumnAssignment) s).getColumnName());
					out.add(resultColumn(c, s.getAlias(), table));
				}
			}
		} else {
			for (Column c : columns) {
				out.add(resultColumn(c, null, table));
			}
		}

		Table result = new Table(out.toArray(new Column[0]));
		if (query.getRowLimit() == 0) {
			// LIMIT 0 reads nothing (the REST reader takes a $top of 0 for none)
			return result;
		}
		// One store for all pages, closed in the finally even when a page fails.
		StateStore store = new StateStore();
		Map<String, Object> objects = new HashMap<>();
		objects.put("query", query);
		putQueryItem(objects, conn.getCommand(), q, out.toArray(new Column[0]));
		objects.put("statestore", store);
		// the REST reader leaves the links of the pages it saw there
		objects.put("pageprovider", new NextPageProvider());
		String next = null;
		try {
			do {
				ParamSet in = new ParamSet("_input");
				in.set("Table", table);
				if (next != null) {
					in.set("rows@next", next);
				}
				List<ParamSet> page = connection.runScript("SYS_DATA.RSD", "GET", in, objects);
				for (ParamSet row : page) {
					Object[] values = new Object[out.size()];
					for (int i = 0; i < values.length; i++) {
						// Row values are looked up by the normalized column name.
						values[i] = value(row.getValue(PlatformUtil.normalize(out.get(i).getName())), out.get(i).getDataType());
					}
					result.addRow(values);
				}
				// The marker sits on the last row of a page; an empty page, or a null or empty
				// marker, ends the loop.
				next = page.isEmpty() ? null : page.get(page.size() - 1).getValue("rows@next");
			} while (!PlatformUtil.isEmpty(next));
		} finally {
			store.close();
		}
		return result;
	}

	/** The inputs of the script table the engine is reading for the query handed here. */
	private final ThreadLocal<ParamSet> scriptInputs = new ThreadLocal<>();

	/** Runs the SELECT on the engine, whose read of the table comes back here and is not handed on again. */
	private Table viaEngine(QueryStatement q, ParamList parameters, int pageSize) throws Exception {
		// Reset in the finally even on failure, so later queries on this thread are handed to the
		// site again.
		delegated.set(true);
		try {
			ExecModel engine = connection.getEngine();
			return engine.executeQuery(engine.createCommand(new Command(new SqlSource(q), 1)), parameters, pageSize);
		} finally {
			delegated.set(false);
		}
	}

	/**
	 * A SELECT of a table script or system table: handed whole, the WHERE's "column = value" parts
	 * are the script's inputs and the engine runs the query, reading the table here: the rows the
	 * script's GET pushes, where an input column a row lacks has the input's value.
	 */
	private Table scriptQuery(QueryStatement q, String table, String script, ParamList parameters, int pageSize) throws Exception {
		// First pass: keep the WHERE's inputs for this thread and let the engine run the query;
		// its read of the table returns here with delegated set and takes the path below.
		if (!delegated.get()) {
			scriptInputs.set(inputs(q.getCriteria(), new ParsedQuery(q, parameters, connection, true)));
			try {
				return viaEngine(q, parameters, pageSize);
			} finally {
				scriptInputs.remove();
			}
		}
		ParamSet in = new ParamSet("_input");
		// A read with no stored inputs runs the script with an empty input set.
		if (scriptInputs.get() != null) {
			in.load(scriptInputs.get());
		}
		Column[] columns = connection.getTableColumns(table);
		List<Column> out = new ArrayList<>();
		for (Column c : columns) {
			out.add(resultColumn(c, null, table));
		}
		Table result = new Table(out.toArray(new Column[0]));
		for (ParamSet row : connection.runScript(script, "GET", in, null)) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < values.length; i++) {
				String name = columns[i].getName();
				// E.g. WHERE Id = 5 and a row without Id: the row's Id is "5".
				values[i] = value(row.contains(name) ? row.getValue(name) : in.getValue(name), columns[i].getDataType());
			}
			result.addRow(values);
		}
		return result;
	}

	/** The values the top-level "column = value" parts of a WHERE give, by column. */
	static ParamSet inputs(TranslatedExpression where, ParsedQuery query) throws Exception {
		ParamSet in = new ParamSet("_input");
		List<TranslatedExpression> parts = new ArrayList<>();
		// Only top-level AND parts count; an OR gives no inputs.
		Decomposer.splitAnd(where, parts);
		for (TranslatedExpression p : parts) {
			ComparisonExpression c = p instanceof ComparisonExpression ? ((ComparisonExpression) p).columnFirst() : null;
			// Only "column = value" parts give inputs, and a value that evaluates to null sets
			// none.
			if (c != null && c.getOperator() == Operator.EQUAL && SqlQuery.isValue(c.getRight())) {
				Object v = query.evaluate(c.getRight());
				if (v != null) {
					// Inputs are stored as text.
					in.set(((ColumnAssignment) c.getLeft()).getColumnName(), ValueConverter.toText(v, null));
				}
			}
		}
		return in;
	}

	/** True for the part of a query the engine hands the site: all columns, with a WHERE (if any) that CAML (REST: $filter) says whole. */
	private boolean pushedDown(QueryStatement q, String table, Column[] columns) throws Exception {
		// Only SELECT * is taken as the engine's pushed-down part.
		if (q.getSelectList().size() != 1 || !(q.getSelectList().get(0) instanceof AllColumns)) {
			return false;
		}
		if (q.getCriteria() == null) {
			return true;
		}
		// No parameter values yet, and the query is not run whole.
		ParsedQuery pq = new ParsedQuery(q, null, connection, false);
		if (isRest()) {
			QueryOptions options = new SharePointQueryOptions();
			options.setColumns(new ColumnCollection(columns));
			options.setRequest(new SqlQuery(pq));
			return options.canTranslate(q.getCriteria());
		}
		return CamlBuilder.canTranslate(pq, new ListItems(columns), q.getCriteria());
	}

	// ---- writes of the REST schema and their outcome (sys_identity)

	static final String IDENTITY = "sys_identity";

	private boolean isRest() {
		return "REST".equalsIgnoreCase(connection.getSchemaName());
	}

	/** Runs an INSERT (POST), UPDATE (MERGE) or DELETE through sys_data; the rows written are counted. */
	private Table write(BaseElement st, ParamList parameters, Command command) throws Exception {
		String table = st.getTable() != null ? st.getTable().getName() : st.getTableName();
		Map<String, Object> objects = new HashMap<>();
		objects.put("query", new ParsedQuery(st, parameters, connection, true));
		putQueryItem(objects, command, st, connection.getTableColumns(table));
		ParamSet in = new ParamSet("_input");
		in.set("Table", table);
		// INSERT posts, UPDATE merges, DELETE deletes.
		String method = st instanceof InsertStatement ? "POST" : st instanceof UpdateStatement ? "MERGE" : "DELETE";
		int written = 0;
		for (ParamSet row : connection.runScript("SYS_DATA.RSD", method, in, objects)) {
			// A row with an error_message is not counted: three rows, one with an error, give 2.
			written += PlatformUtil.isEmpty(row.getValue("error_message")) ? 1 : 0;
		}
		return new CountTable(written);
	}

	/**
	 * Gives the scripts the query's parts as their _query item: its text and statement (a SELECT as
	 * the engine's BaseReference, which the item reads ORDER BY and GROUP BY from), its columns and
	 * the command's kind.
	 */
	private static void putQueryItem(Map<String, Object> objects, Command command, BaseElement st, Column[] columns) {
		ColumnList list = new ColumnList();
		list.addAll(Arrays.asList(columns));
		BaseElement element = st instanceof QueryStatement ? BaseReference.of((QueryStatement) st) : st;
		AdoQueryItem item = new AdoQueryItem(new Query(command.getSql(), element), list, command.getType());
		objects.put(item.getSuffix(), item);
	}

	/**
	 * An UPDATE without WHERE, as over SOAP: each item's SET values are read with its key, and the
	 * item is then updated by its key with those values.
	 */
	private Table updateEach(UpdateStatement u, ParamList parameters) throws Exception {
		String table = u.getTableRef().getName();
		SharePointStatements statements = new SharePointStatements(connection);
		String key = statements.keyColumn(table);
		StringBuilder sql = new StringBuilder("UPDATE [").append(table).append("] SET ");
		int n = 0;
		for (CacheEntry set : u.getSetList()) {
			// E.g. SET A=1, B=2 on key ID gives "UPDATE [T] SET [A]=@1, [B]=@2 WHERE [ID]=@0".
			sql.append(n > 0 ? ", [" : "[").append(set instanceof ColumnAssignment ? ((ColumnAssignment) set).getColumnName() : set.getName()).append("]=@").append(++n);
		}
		Command update = Command.parse(sql.append(" WHERE [").append(key).append("]=@0").toString());
		int written = 0;
		for (Object[] row : statements.rows(u.getTableRef(), key, null, u.getLimit(), parameters, u.getSetList())) {
			ParamList values = new ParamList();
			// Value i fills @i, so each row from rows must hold the key first, then the SET values
			// in SET order.
			for (int i = 0; i < row.length; i++) {
				values.add(new Param(String.valueOf(i), java.sql.Types.VARCHAR, row[i]));
			}
			// The generated UPDATE has a WHERE, so write takes it and it never comes back to
			// updateEach.
			written += write(update.getStatement(), values, update).getRowCount();
		}
		return new CountTable(written);
	}

	/** The id of the last item an INSERT's result names (its ID column), which SCOPE_IDENTITY() gives. */
	private static Object lastId(Table t) {
		// No ID column gives -1, so the loop does not run and the result is null.
		int id = t.findColumn("ID", null);
		// Scans from the last row back and returns the first non-null ID.
		for (int i = t.getRows().size() - 1; id >= 0 && i >= 0; i--) {
			if (t.getRows().get(i)[id] != null) {
				return t.getRows().get(i)[id];
			}
		}
		return null;
	}

	/** The columns of sys_identity: Id, Batch, Operation and Message of each entity of the last write. */
	private static Column[] identityColumns() throws Exception {
		return new BatchResultTable().getColumns();
	}

	/** The outcome of the connection's last write, as BatchResultTable reads it for this connection. */
	private Table identity() throws Exception {
		return new BatchResultTable().read(new QueryHandle(null, connection));
	}

	private static Column resultColumn(Column c, String alias, String table) {
		Column r = new Column(c);
		r.setTableName(table);
		r.setTableAlias(table);
		if (!PlatformUtil.isEmpty(alias)) {
			r.setLabel(alias);
		}
		return r;
	}

	/** The value of a column's text as its SQL type; text that is not of the type stays text. */
	static Object value(String text, int sqlType) {
		// Null text stays null for every type.
		if (text == null) {
			return null;
		}
		try {
			switch (sqlType) {
			case Types.TIMESTAMP:
			case Types.DATE: {
				String s = text.trim();
				// Blank text gives null; a trailing Z is dropped before parsing.
				return s.isEmpty() ? null : ValueConverter.toTimestamp(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s);
			}
			case Types.BOOLEAN:
			case Types.BIT:
				// Empty text gives null; "1", "true" and "yes" (any case) give true, any other
				// text false.
				return text.isEmpty() ? null : text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes");
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NVARCHAR:
			case Types.CHAR:
				// Text types keep the text untrimmed, blanks included.
				return text;
			default:
				// Other types are trimmed first, and blank text gives null.
				return text.trim().isEmpty() ? null : ValueConverter.convert(text.trim(), sqlType);
			}
		} catch (Exception e) {
			// Text that does not convert comes back unchanged as a String.
			return text;
		}
	}
}
