package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The statements other than SELECT that the SharePoint data source runs. INSERT, UPDATE and
 * DELETE on a list go to the sys_data script's item writes (POST, MERGE and DELETE, one item
 * each). An UPDATE names its item by the list's key in its WHERE (the engine turns UPDATE ... WHERE
 * into one UPDATE per selected row, with the row's values in the WHERE); a DELETE whose WHERE is
 * only the key names that item; any other WHERE (or none) is first run through the engine as a
 * SELECT of the keys. On a table script (Users, Views, ...) the writes run that script's POST,
 * MERGE and DELETE with the values of the WHERE's "column = value" parts and the key as inputs.
 * EXEC and CALL run the procedure's .RSB script with the arguments as its
 * inputs (by name, or by position in the order the script declares them) and give the rows it
 * pushes.
 */
public class SharePointStatements {
	private final ConnectionContext connection;

	public SharePointStatements(ConnectionContext connection) {
		this.connection = connection;
	}

	public Table execute(BaseElement st, ParamList parameters) throws Exception {
		// This is built before the kind checks, so procedure calls get the same parsed query and
		// parameters.
		ParsedQuery query = new ParsedQuery(st, parameters, connection, true);
		if (st instanceof ProcedureCall) {
			return call((ProcedureCall) st, query);
		}
		String table = st.getTableName();
		TableMetadata meta = connection.getListMetadata();
		if (!(st instanceof RowsStatement || st instanceof UpdateStatement || st instanceof DeleteStatement)) {
			throw new InfoException("SharePoint Exception", "The SharePoint list source does not run: " + st);
		}
		// The field is set for each statement and read by input and write. call uses a local of
		// its own and leaves the field alone.
		script = connection.getTableScript(table);
		// This check comes before the existence check, so a table script outside the list metadata
		// reports read only rather than missing.
		if (script != null && !meta.contains(table)) {
			throw new InfoException("SharePoint Exception", "The system table " + table + " is read only.");
		}
		if (!meta.contains(table)) {
			throw new InfoException("SharePoint Exception", "The table " + table + " does not exist.");
		}
		if (PlatformUtil.parseBoolean(meta.getProperty(table, "isversionview"), false)) {
			throw new InfoException("SharePoint Exception", "The view " + table + " is read only.");
		}
		if (st instanceof RowsStatement) {
			return insert((RowsStatement) st, table, query);
		}
		// This is the first key column of the table, or "ID" when none is marked.
		String key = keyColumn(table);
		int count = 0;
		if (st instanceof UpdateStatement) {
			UpdateStatement u = (UpdateStatement) st;
			// For a table script the key comes from the WHERE's "column = value" inputs. Otherwise
			// only a key equality with a literal or parameter counts.
			Object id = script != null ? input(table, u.getWhere(), query).getValue(key) : keyValue(u.getWhere(), key, query, false);
			// without the key in the WHERE, the SET values are read with each item's key, as they may read the item
			for (Object[] item : id != null ? List.<Object[]>of(new Object[] { id }) : rows(u.getTableRef(), key, u.getWhere(), u.getLimit(), parameters, u.getSetList())) {
				// a table script's MERGE takes the key and the SET values alone (the engine's WHERE holds the item's old values)
				ParamSet in = input(table, null, query);
				// sys_data names the item by ID, and a table script by its own key column.
				in.set(script == null ? "ID" : key, ValueConverter.toText(item[0], null));
				int i = 1;
				for (CacheEntry set : u.getSetList()) {
					// Read rows hold the key and then one value per SET entry in order, so i keeps
					// step with getSetList. With the key from the WHERE, each SET expression is
					// evaluated here instead.
					Object v = item.length > 1 ? item[i++] : query.evaluate(set.getValueExpression());
					// a table script's key takes its new value as NewName
					in.set(script != null && name(set).equalsIgnoreCase(key) ? "NewName" : name(set), v == null ? "" : OperationStatement.toSiteText(v));
				}
				// There is one MERGE per item, and count is the number of items written.
				write("MERGE", in, query);
				count++;
			}
		} else {
			DeleteStatement d = (DeleteStatement) st;
			// alone is true here, so a DELETE's WHERE must be only "key = value" to skip the
			// SELECT of keys.
			Object id = script != null ? input(table, d.getCriteria(), query).getValue(key) : keyValue(d.getCriteria(), key, query, true);
			for (String item : id != null ? List.of(ValueConverter.toText(id, null)) : keys(d.getTable(), key, d.getCriteria(), d.getLimit(), parameters)) {
				// Unlike the MERGE, a table script's DELETE also gets the WHERE's "column = value"
				// inputs.
				ParamSet in = input(table, d.getCriteria(), query);
				in.set(script == null ? "ID" : key, item);
				write("DELETE", in, query);
				count++;
			}
		}
		// The count is the number of items written, 0 when the WHERE selects none.
		return new CountTable(count);
	}

	/** One item per VALUES row; a NULL value leaves the field unset. Without a column list the values go to the table's columns in order. */
	private Table insert(RowsStatement r, String table, ParsedQuery query) throws Exception {
		// INSERT ... SELECT is refused; only VALUES rows are written.
		if (r.getSelect() != null) {
			throw ErrorBuilder.create("SharePoint Exception", "The batch operation is not supported for the '{0}' table.", new Object[] { table });
		}
		List<String> names = new ArrayList<>();
		for (CacheEntry c : r.getColumns()) {
			names.add(name(c));
		}
		if (names.isEmpty()) {
			for (Column c : connection.getTableColumns(table)) {
				names.add(c.getName());
			}
		}
		int count = 0;
		for (TranslatedExpression[] row : r.getRows()) {
			// Fewer values than columns is allowed, since the rest stay unset. With 3 columns, a
			// row of 4 values throws before anything of that row is written.
			if (row.length > names.size()) {
				throw new InfoException("SharePoint Exception", "The INSERT gives more values than " + table + " has columns.");
			}
			ParamSet in = input(table, null, query);
			for (int i = 0; i < row.length; i++) {
				Object v = query.evaluate(row[i]);
				if (v != null) {
					in.set(names.get(i), OperationStatement.toSiteText(v));
				}
			}
			// Each POST may give rows back, and the last one with a non-empty ID becomes the last
			// identity.
			for (ParamSet added : write("POST", in, query)) {
				if (!PlatformUtil.isEmpty(added.getValue("ID"))) {
					connection.setLastIdentity(added.getValue("ID"));
				}
			}
			count++;
		}
		return new CountTable(count);
	}

	/** The script of the table the statement writes when it is a table script (Users, Views, ...), else null. */
	private String script;

	/** The inputs of one write: the list's name for sys_data, or for a table script the values of the WHERE's "column = value" parts. */
	private ParamSet input(String table, TranslatedExpression where, ParsedQuery query) throws Exception {
		if (script != null) {
			return SharePointDataSource.inputs(where, query);
		}
		ParamSet in = new ParamSet("_input");
		// sys_data learns the list to write from this input.
		in.set("Table", table);
		return in;
	}

	/** Runs sys_data's script for the method with the query, or the table script's with the inputs alone. */
	private List<ParamSet> write(String method, ParamSet in, ParsedQuery query) throws InfoException {
		if (script != null) {
			// A table script runs without the query object and gets only the inputs.
			return connection.runScript(script, method, in, null);
		}
		Map<String, Object> objects = new HashMap<>();
		objects.put("query", query);
		return connection.runScript("SYS_DATA.RSD", method, in, objects);
	}

	String keyColumn(String table) throws InfoException {
		for (Column c : connection.getTableColumns(table)) {
			if (c.isKey()) {
				return c.getName();
			}
		}
		return "ID";
	}

	/**
	 * The value of the key in an equality of the WHERE: for an UPDATE any top-level AND part may
	 * give it, for a DELETE only a WHERE that is that equality alone. Null when there is none.
	 */
	private static Object keyValue(TranslatedExpression where, String key, ParsedQuery query, boolean alone) throws Exception {
		// Only a top-level AND is searched, left before right, so a key inside an OR never counts.
		// A DELETE skips this branch and needs the equality alone.
		if (where instanceof LogicalExpression && !alone && ((LogicalExpression) where).getOperator() == LogicalOperator.And) {
			Object v = keyValue(((LogicalExpression) where).getLeft(), key, query, false);
			return v != null ? v : keyValue(((LogicalExpression) where).getRight(), key, query, false);
		}
		if (where instanceof ComparisonExpression) {
			ComparisonExpression c = (ComparisonExpression) where;
			// The column must be on the left, so "5 = ID" gives no key. An expression on the right
			// that is neither a literal nor a parameter is not taken as a key either.
			if (c.getOperator() == Operator.EQUAL && c.getLeft() instanceof ColumnAssignment
					&& key.equalsIgnoreCase(((ColumnAssignment) c.getLeft()).getColumnName())
					&& (c.getRight().isLiteral() || c.getRight() instanceof ParameterExpression)) {
				return query.evaluate(c.getRight());
			}
		}
		return null;
	}

	/** The keys of the items the WHERE (and LIMIT) selects, read through the engine. */
	private List<String> keys(QualifiedName table, String key, TranslatedExpression where, TranslatedExpression limit, ParamList parameters) throws Exception {
		List<String> out = new ArrayList<>();
		// An empty value list means each row holds only the key.
		for (Object[] row : rows(table, key, where, limit, parameters, new CacheMap<>())) {
			out.add(ValueConverter.toText(row[0], null));
		}
		return out;
	}

	/** The key of each item the WHERE selects, followed by the given values read from that item. */
	List<Object[]> rows(QualifiedName table, String key, TranslatedExpression where, TranslatedExpression limit, ParamList parameters, CacheMap<CacheEntry> values) throws Exception {
		BaseReference select = new BaseReference(table);
		ExpressionList<Expression> list = new ExpressionList<>();
		list.add(new ColumnAssignment(key, key, null));
		for (CacheEntry v : values) {
			SqlNode e = v.translate();
			list.add(e instanceof TypedLiteral ? new DateWrapper((TypedLiteral) e) : (Expression) e);
		}
		select.setSelect(list);
		select.setWhere(where);
		select.setLimit(limit);
		ExecModel engine = connection.getEngine();
		// The engine runs the SELECT with its WHERE and LIMIT, so the same rows are written as a
		// SELECT would return.
		Table t = engine.executeQuery(engine.createCommand(new Command(new SqlSource(select), 1)), parameters, 0);
		List<Object[]> out = new ArrayList<>();
		while (t.next()) {
			// A row holds 1 + values.size() columns with the key at index 0.
			Object[] row = new Object[list.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = t.getValue(i);
			}
			out.add(row);
		}
		return out;
	}

	private static String name(CacheEntry column) {
		return column instanceof ColumnAssignment ? ((ColumnAssignment) column).getColumnName() : column.getName();
	}

	/** EXEC or CALL of a stored procedure: its rows, one column for each value name they carry (the paging marker aside). */
	private Table call(ProcedureCall call, ParsedQuery query) throws Exception {
		String name = call.getTableName();
		// This local hides the field, so a procedure call never touches the table-script state.
		String script = connection.getProcedureScript(name);
		if (script == null) {
			throw new InfoException("SharePoint Exception", "The stored procedure " + name + " does not exist.");
		}
		List<String> declared = connection.getProcedureInputs(script);
		ParamSet in = new ParamSet("_input");
		int position = 0;
		for (TranslatedExpression a : call.getArguments()) {
			String input;
			Object value;
			ComparisonExpression named = a instanceof ComparisonExpression && ((ComparisonExpression) a).getOperator() == Operator.EQUAL
					? (ComparisonExpression) a : null;
			// Named arguments take the forms name = v, @name = v and :name = v. Any other argument
			// is positional.
			if (named != null && (named.getLeft() instanceof ColumnAssignment || named.getLeft() instanceof ParameterExpression
					|| named.getLeft() instanceof VariableExpression)) {
				// a name, or T-SQL's @name
				input = named.getLeft() instanceof ColumnAssignment ? ((ColumnAssignment) named.getLeft()).getColumnName()
						: named.getLeft() instanceof VariableExpression ? ((VariableExpression) named.getLeft()).getVariableName()
						: ((ParameterExpression) named.getLeft()).getMarker().replaceFirst("^[@:]", "");
				value = query.evaluate(named.getRight());
			} else {
				// position counts only positional arguments. In "a = 1, 2" the 2 goes to the first
				// declared input, and more positional arguments than declared inputs throw.
				if (position >= declared.size()) {
					throw new InfoException("SharePoint Exception", "The stored procedure " + name + " takes " + declared.size() + " inputs.");
				}
				input = declared.get(position++);
				value = query.evaluate(a);
			}
			// A NULL argument is not passed, so the script sees the input as unset.
			if (value != null) {
				in.addValue(input, ValueConverter.toText(value, null));
			}
		}
		Map<String, Object> objects = new HashMap<>();
		objects.put("query", query);
		List<ParamSet> rows = connection.runScript(script, "POST", in, objects);
		// The names keep their first-seen order across all rows, so rows of different shapes share
		// one column list. rows@next is left out in any case.
		Set<String> names = new LinkedHashSet<>();
		for (ParamSet row : rows) {
			for (String n : row.names()) {
				if (!n.equalsIgnoreCase("rows@next")) {
					names.add(n);
				}
			}
		}
		List<Column> columns = new ArrayList<>();
		for (String n : names) {
			// Every column is VARCHAR and carries the procedure's name as its table.
			columns.add(new Column(name, n, Types.VARCHAR));
		}
		Table result = new Table(columns.toArray(new Column[0]));
		for (ParamSet row : rows) {
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.getValue(columns.get(i).getName());
			}
			result.addRow(values);
		}
		return result;
	}
}
