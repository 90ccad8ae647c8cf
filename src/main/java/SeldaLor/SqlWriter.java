/*
 * Turns parsed statements and expressions into SQL text in one of three dialect styles, appending
 * to a single buffer that getSql reads. build dispatches on the statement class to a per-statement
 * writer, which uses the append helpers for clauses and the format helpers, which return text
 * instead of appending it. The style comes from a style string if one was given, else from the
 * dialect object's name, else Sqlite, and it decides quoting, literals, row windows and some
 * keywords. Nested queries in FROM, in subqueries and in formatElement are written on clones,
 * which start with an empty buffer but share the options, metadata and known table names, so their
 * text is wrapped and spliced in without touching this writer's buffer or column names. The buffer
 * keeps growing across build calls, so each statement needs a fresh or cloned writer.
 */
package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes parsed statements and expressions as SQL text of a dialect: Sqlite (the default, names
 * in brackets, LIMIT/OFFSET), MySQL (backquotes, LIMIT/OFFSET) or Oracle (double quotes,
 * OFFSET ... ROWS FETCH NEXT ... ROWS ONLY). The text accumulates until getSql.
 */
public class SqlWriter implements Cloneable {
	/** The registered dialects by upper-case name. */
	public static final Map<String, DatabaseDialect> REGISTRY = new LinkedHashMap<>();

	static {
		// Keys are upper-case dialect names; Sqlite and MySQL share DefaultDialect with their own
		// parser context, and Oracle has its own class.
		REGISTRY.put("SQLITE", new DefaultDialect(SqlContext.getDefault(), DatabaseDialect.DIALECT_SQLITE));
		REGISTRY.put("MYSQL", new DefaultDialect(MySqlParserPlugin.getInstance(), DatabaseDialect.DIALECT_MYSQL));
		REGISTRY.put("ORACLE", new OracleDialect());
	}

	/**
	 * Read only for its name when no style string is set; clone carries it over.
	 */
	private DatabaseDialect dialect;
	/**
	 * When set, this overrides the dialect's name in choosing the style.
	 */
	private String style;
	/**
	 * The output so far; each build or append call adds to it and nothing clears it.
	 */
	private StringBuilder sql = new StringBuilder();
	private boolean useTop;
	private boolean newLines;
	private Metadata metadata = new Metadata();
	/**
	 * Labels of the last select list written on this writer; a clone keeps its own, so a subquery
	 * does not replace them.
	 */
	private String[] columnNames = new String[0];
	/**
	 * Maps a table name, ignoring case, to the spelling the source uses; appendNodes fills it and
	 * formatPlainName reads it.
	 */
	private final Map<String, String> knownNames = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public SqlWriter(DatabaseDialect dialect) {
		this.dialect = dialect;
	}

	/** A writer of the named dialect style, not bound to a dialect object. */
	public SqlWriter(String style) {
		this.style = style;
	}

	/**
	 * The style string wins, then the dialect's name, then Sqlite; the checks below compare it
	 * ignoring case.
	 */
	private String style() {
		if (style != null) {
			return style;
		}
		return dialect != null ? dialect.getName() : DatabaseDialect.DIALECT_SQLITE;
	}

	private boolean isOracle() {
		return DatabaseDialect.DIALECT_ORACLE.equalsIgnoreCase(style());
	}

	private boolean isMySql() {
		return DatabaseDialect.DIALECT_MYSQL.equalsIgnoreCase(style());
	}

	@Override
	public SqlWriter clone() {
		// A fresh buffer and empty column names, with the dialect, options and metadata shared and
		// the known names copied, so nested text can be built apart and spliced in.
		SqlWriter c = new SqlWriter(style);
		c.dialect = dialect;
		c.useTop = useTop;
		c.newLines = newLines;
		c.metadata = metadata;
		c.knownNames.putAll(knownNames);
		return c;
	}

	/** top: write a row limit as TOP n; output: start each clause on a new line. */
	public void setOptions(boolean top, boolean output) {
		this.useTop = top;
		this.newLines = output;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public String getSql() {
		return sql.toString();
	}

	/** The labels of the select list of the last query written. */
	public String[] getColumnNames() {
		return columnNames;
	}

	private String clause() {
		// The separator before each clause: a newline when output was asked for in setOptions,
		// else a space.
		return newLines ? "\n" : " ";
	}

	// ---- statements

	public void build(BaseElement n) throws Exception {
		// The first matching class picks the writer; commit and rollback are fixed words,
		// transaction and MySQL statements are written from their own text, and any other element
		// fails with a QueryException naming the style and the element's class.
		if (n instanceof QueryStatement) {
			build((QueryStatement) n);
		} else if (n instanceof RowsStatement) {
			buildRows((RowsStatement) n);
		} else if (n instanceof UpdateStatement) {
			build((UpdateStatement) n);
		} else if (n instanceof DeleteStatement) {
			build((DeleteStatement) n);
		} else if (n instanceof MergeStatement) {
			buildMerge((MergeStatement) n);
		} else if (n instanceof ProcedureCall) {
			build((ProcedureCall) n);
		} else if (n instanceof CreateTableStatement) {
			build((CreateTableStatement) n);
		} else if (n instanceof TableStatement) {
			build((TableStatement) n);
		} else if (n instanceof CreateIndexStatement) {
			build((CreateIndexStatement) n);
		} else if (n instanceof DropIndexStatement) {
			build((DropIndexStatement) n);
		} else if (n instanceof AlterTableStatement) {
			build((AlterTableStatement) n);
		} else if (n instanceof SqlStatement) {
			build((SqlStatement) n);
		} else if (n instanceof CommitStatement) {
			sql.append("COMMIT");
		} else if (n instanceof RollbackStatement) {
			sql.append("ROLLBACK");
		} else if (n instanceof StartTransaction) {
			// Each style's keyword for opening a transaction: START TRANSACTION for MySQL, SET
			// TRANSACTION READ WRITE for Oracle, BEGIN TRANSACTION otherwise.
			sql.append(isMySql() ? "START TRANSACTION" : isOracle() ? "SET TRANSACTION READ WRITE" : "BEGIN TRANSACTION");
		} else if (n instanceof TransactionStatement) {
			sql.append(((TransactionStatement) n).getStatementText());
		} else if (n instanceof MySqlStatement) {
			sql.append(((MySqlStatement) n).getStatementText());
		} else {
			throw new InfoException("QueryException",
					MessageFormatter.format("The {0} dialect cannot write a {1}.", style(), n.getClass().getSimpleName()));
		}
	}

	public void build(QueryStatement q) throws Exception {
		boolean oracle = isOracle();
		sql.append("SELECT ");
		// TOP is written here only with useTop; otherwise the TOP value becomes the row limit
		// further down, so SELECT TOP 5 comes out as SELECT ... LIMIT 5.
		if (q.getTop() != null && useTop) {
			sql.append("TOP ").append(formatExpression(q.getTop())).append(' ');
		}
		if (q.isDistinct()) {
			sql.append("DISTINCT ");
		}
		appendSelectList(q.getSelectList());
		// Oracle needs a FROM clause, so in that style a query with no tables reads from DUAL.
		if (!q.getTables().isEmpty()) {
			sql.append(clause()).append("FROM ");
			appendTables(q.getTables());
		} else if (oracle) {
			sql.append(clause()).append("FROM DUAL");
		}
		appendCriteria(q.getCriteria(), null);
		if (!q.getGroupBy().isEmpty()) {
			sql.append(clause()).append("GROUP BY ").append(formatExpressions(q.getGroupBy()));
		}
		appendHaving(q.getHaving());
		// The union branch is written into this buffer and the method returns, so the only ORDER
		// BY and row window written are those the branch writes, and getColumnNames then holds the
		// branch's labels.
		if (q.getUnion() != null) {
			sql.append(clause()).append(q.isUnionAll() ? "UNION ALL " : "UNION ");
			build(q.getUnion());
			return;
		}
		appendSortItems(q.getOrderBy());
		TranslatedExpression limit = q.getLimit();
		// A LIMIT takes precedence; a TOP is used as the limit only when there is no LIMIT and TOP
		// is not being written as TOP.
		if (limit == null && q.getTop() != null && !useTop) {
			limit = q.getTop();
		}
		appendLimit(limit, q.getOffset());
	}

	private void appendLimit(TranslatedExpression limit, TranslatedExpression offset) throws Exception {
		// Oracle writes the window as OFFSET then FETCH: limit 10 with offset 20 gives OFFSET 20
		// ROWS FETCH NEXT 10 ROWS ONLY, and limit 10 alone gives FETCH FIRST 10 ROWS ONLY.
		if (isOracle()) {
			if (offset != null) {
				sql.append(clause()).append("OFFSET ").append(formatExpression(offset)).append(" ROWS");
			}
			if (limit != null) {
				sql.append(clause()).append(offset != null ? "FETCH NEXT " : "FETCH FIRST ").append(formatExpression(limit))
						.append(" ROWS ONLY");
			}
			return;
		}
		if (limit != null) {
			sql.append(clause()).append("LIMIT ").append(formatExpression(limit));
		} else if (offset != null) {
			sql.append(clause()).append("LIMIT ").append(isMySql() ? "18446744073709551615" : "-1");
		}
		if (offset != null) {
			sql.append(" OFFSET ").append(formatExpression(offset));
		}
	}

	public void build(InsertStatement x) throws Exception {
		buildRows(x);
	}

	public void build(UpsertStatement x) throws Exception {
		buildRows(x);
	}

	private void buildRows(RowsStatement x) throws Exception {
		boolean upsert = x instanceof UpsertStatement;
		// MySQL upserts with REPLACE INTO; every other style, Oracle included, gets the Sqlite
		// form INSERT OR REPLACE INTO.
		if (upsert && isMySql()) {
			sql.append("REPLACE INTO ");
		} else if (upsert) {
			sql.append("INSERT OR REPLACE INTO ");
		} else {
			sql.append("INSERT INTO ");
		}
		appendName(x.getTable());
		if (!x.getColumns().isEmpty()) {
			sql.append(" (").append(formatColumns(x.getColumns())).append(')');
		}
		// An insert from a query writes the nested SELECT after the column list; otherwise the
		// literal rows follow VALUES.
		if (x.getSelect() != null) {
			sql.append(' ');
			build(x.getSelect());
		} else {
			sql.append(clause()).append("VALUES ");
			appendValueRows(x.getRows());
		}
	}

	public void build(UpdateStatement x) throws Exception {
		sql.append("UPDATE ");
		appendName(x.getTable());
		sql.append(clause()).append("SET ");
		appendSet(x.getSetList());
		appendCriteria(x.getCriteria(), null);
		// A row limit on UPDATE is written as LIMIT in every style.
		if (x.getLimit() != null) {
			sql.append(clause()).append("LIMIT ").append(formatExpression(x.getLimit()));
		}
	}

	public void build(DeleteStatement x) throws Exception {
		sql.append("DELETE FROM ");
		appendName(x.getTable());
		appendCriteria(x.getCriteria(), null);
		// The same holds for DELETE: its row limit is always written as LIMIT.
		if (x.getLimit() != null) {
			sql.append(clause()).append("LIMIT ").append(formatExpression(x.getLimit()));
		}
	}

	private void buildMerge(MergeStatement m) throws Exception {
		sql.append("MERGE INTO ");
		appendName(m.getTarget());
		sql.append(" USING ");
		appendName(m.getSource());
		sql.append(" ON ").append(formatExpression(m.getCondition()));
		// Each WHEN branch is written in stored order; an insert branch lists its columns, then
		// their values in the same order, and holders of other types are left out.
		for (NodeHolder h : m.getWhenClauses()) {
			if (h instanceof MergeUpdate) {
				sql.append(clause()).append("WHEN MATCHED THEN UPDATE SET ");
				appendSet(((MergeUpdate) h).getSetList());
			} else if (h instanceof MergeInsert) {
				CacheMap<CacheEntry> values = ((MergeInsert) h).getValues();
				sql.append(clause()).append("WHEN NOT MATCHED THEN INSERT (").append(formatColumns(values)).append(") VALUES (");
				boolean first = true;
				for (CacheEntry c : values) {
					sql.append(first ? "" : ", ").append(formatExpression(c.getValueExpression()));
					first = false;
				}
				sql.append(')');
			} else if (h instanceof MergeDelete) {
				sql.append(clause()).append("WHEN MATCHED THEN DELETE");
			}
		}
	}

	public void build(MergeStatement m) throws Exception {
		buildMerge(m);
	}

	public void build(ProcedureCall x) throws Exception {
		// CALL with parentheses for a CallStatement and in the MySQL and Oracle styles, else EXEC
		// with bare arguments: EXEC [p] 1, 2 against CALL `p`(1, 2).
		boolean call = x instanceof CallStatement || isMySql() || isOracle();
		sql.append(call ? "CALL " : "EXEC ");
		appendName(x.getTarget());
		if (call) {
			sql.append('(');
		} else if (!x.getArguments().isEmpty()) {
			sql.append(' ');
		}
		sql.append(formatExpressions(x.getArguments()));
		if (call) {
			sql.append(')');
		}
	}

	public void build(CreateTableStatement x) throws Exception {
		sql.append("CREATE TABLE ");
		// The IF NOT EXISTS clause is left out in the Oracle style.
		if (x.isIfNotExists() && !isOracle()) {
			sql.append("IF NOT EXISTS ");
		}
		appendName(x.getTable());
		sql.append(" (");
		boolean first = true;
		for (TableColumn c : x.getTableColumns()) {
			sql.append(first ? "" : ", ").append(formatColumn(c));
			first = false;
		}
		// The primary key is written as a table constraint after the columns, with each name
		// quoted.
		if (!x.getPrimaryKey().isEmpty()) {
			sql.append(", PRIMARY KEY (");
			for (int i = 0; i < x.getPrimaryKey().size(); i++) {
				sql.append(i > 0 ? ", " : "").append(quote(x.getPrimaryKey().get(i)));
			}
			sql.append(')');
		}
		sql.append(')');
	}

	private String formatColumn(TableColumn c) throws Exception {
		return quote(c.getName()) + " " + formatType(c.getType()) + (c.isNotNull() ? " NOT NULL" : "");
	}

	public void build(DropTableStatement x) throws Exception {
		build((TableStatement) x);
	}

	public void build(TruncateStatement x) throws Exception {
		build((TableStatement) x);
	}

	/** DROP TABLE|VIEW [IF EXISTS] name, or TRUNCATE (DELETE FROM for Sqlite). */
	public void build(TableStatement x) throws Exception {
		if (x instanceof TruncateStatement) {
			// Sqlite has no TRUNCATE, so in that style a truncate empties the table with DELETE
			// FROM.
			sql.append(isMySql() || isOracle() ? "TRUNCATE TABLE " : "DELETE FROM ");
		} else {
			// The statement's type word is written as given, except LOCAL VIEW, which is written
			// as plain VIEW; IF EXISTS is left out in the Oracle style.
			sql.append("DROP ").append("LOCAL VIEW".equals(x.getType()) ? "VIEW" : x.getType()).append(' ');
			if (x.getIfExists() && !isOracle()) {
				sql.append("IF EXISTS ");
			}
		}
		appendName(x.getTable());
	}

	public void build(CreateIndexStatement x) throws Exception {
		sql.append(x.isUnique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ").append(quote(x.getIndexName())).append(" ON ");
		appendName(x.getTable());
		sql.append(" (");
		for (int i = 0; i < x.getIndexColumns().size(); i++) {
			sql.append(i > 0 ? ", " : "").append(quote(x.getIndexColumns().get(i)));
		}
		sql.append(')');
	}

	public void build(DropIndexStatement x) throws Exception {
		sql.append("DROP INDEX ").append(quote(x.getIndexName()));
		// In the MySQL style DROP INDEX names its table with ON, when the statement has one.
		if (isMySql() && x.getTable() != null) {
			sql.append(" ON ");
			appendName(x.getTable());
		}
	}

	public void build(AlterTableStatement x) throws Exception {
		sql.append("ALTER TABLE ");
		appendName(x.getTable());
		// Any action other than ADD and DROP is written as a rename of the table.
		if ("ADD".equals(x.getAction())) {
			// The Oracle style writes ADD without the COLUMN keyword.
			sql.append(isOracle() ? " ADD " : " ADD COLUMN ").append(formatColumn(x.getColumn()));
		} else if ("DROP".equals(x.getAction())) {
			sql.append(" DROP COLUMN ").append(quote(x.getColumnName()));
		} else {
			sql.append(" RENAME TO ").append(quote(x.getNewName()));
		}
	}

	public void build(SqlStatement m) throws Exception {
		// A statement with a parse is rewritten from it in this style; one without a parse is
		// written as its SQL text stands.
		if (m.getParsed() != null && m.getParsed().getStatement() != null) {
			build(m.getParsed().getStatement());
		} else {
			sql.append(m.getSql());
		}
	}

	/** A statement inside another one: in parentheses. */
	public void buildNested(BaseElement x) throws Exception {
		sql.append('(');
		build(x);
		sql.append(')');
	}

	// ---- clauses

	private void appendSelectList(ExpressionList<Expression> list) throws Exception {
		// Each item's label is kept in order, one per item, for getColumnNames.
		String[] names = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			Expression e = list.get(i);
			sql.append(i > 0 ? ", " : "").append(formatSelectItem(e));
			names[i] = e.getLabel();
		}
		columnNames = names;
	}

	private String formatSelectItem(Expression e) throws Exception {
		String text = e instanceof ExpressionEntry ? formatExpression(((ExpressionEntry) e).getExpression()) : formatExpression(e);
		// The alias is quoted after AS: an item x aliased total gives x AS [total] in the Sqlite
		// style.
		return e.hasAlias() ? text + " AS " + quote(e.getAlias()) : text;
	}

	/**
	 * The tables the source knows: a table name written afterwards without catalog and schema that
	 * matches one of them (without regard to case) is written as the source names it.
	 */
	public void appendNodes(CacheMap<QualifiedName> list) {
		// Names are keyed without regard to case, so a later name spelled another way replaces the
		// earlier spelling.
		if (list != null) {
			for (QualifiedName q : list) {
				if (q.getName() != null) {
					knownNames.put(q.getName(), q.getName());
				}
			}
		}
	}

	public void appendCriteria(TranslatedExpression criteria, TranslatedExpression use) throws Exception {
		// Either condition may be null; with both, they are joined as (criteria AND use), and with
		// neither no WHERE is written.
		TranslatedExpression c = criteria == null ? use : use == null ? criteria : new LogicalExpression(criteria, LogicalOperator.And, use);
		if (c != null) {
			sql.append(clause()).append("WHERE ").append(formatExpression(c));
		}
	}

	/** Appends one expression's text and returns it. */
	public String appendExpression(TranslatedExpression e) throws Exception {
		String text = formatExpression(e);
		sql.append(text);
		return text;
	}

	public void appendExpressions(CacheMap<TranslatedExpression> list) throws Exception {
		sql.append(formatExpressions(list));
	}

	public void appendHaving(Predicate having) throws Exception {
		if (having != null) {
			sql.append(clause()).append("HAVING ").append(formatExpression(having.getCondition()));
		}
	}

	public void appendSortItems(CacheMap<SortItem> nodes) throws Exception {
		if (nodes != null && !nodes.isEmpty()) {
			sql.append(clause()).append("ORDER BY ").append(formatSortItems(nodes));
		}
	}

	/** ORDER BY a single ordering expression. */
	public void appendOrderBy(Predicate orderBy) throws Exception {
		if (orderBy != null) {
			sql.append(clause()).append("ORDER BY ").append(formatExpression(orderBy.getCondition()));
		}
	}

	public void appendSet(CacheMap<CacheEntry> set) throws Exception {
		boolean first = true;
		for (CacheEntry c : set) {
			sql.append(first ? "" : ", ").append(formatColumnName(c)).append(" = ").append(formatExpression(c.getValueExpression()));
			first = false;
		}
	}

	public void appendColumns(CacheMap<CacheEntry> columns) throws Exception {
		sql.append(formatColumns(columns));
	}

	public void appendValues(CacheMap<ValueItem> values) throws Exception {
		sql.append('(');
		boolean first = true;
		for (ValueItem v : values) {
			sql.append(first ? "" : ", ").append(formatExpression(v.getValue()));
			first = false;
		}
		sql.append(')');
	}

	/** The values of a column list as one row: (v1, v2, ...). */
	public void appendRow(CacheMap<CacheEntry> row) throws Exception {
		sql.append('(');
		boolean first = true;
		for (CacheEntry c : row) {
			sql.append(first ? "" : ", ").append(formatExpression(c.getValueExpression()));
			first = false;
		}
		sql.append(')');
	}

	public void appendValueRows(CacheMap<TranslatedExpression[]> v) throws Exception {
		boolean firstRow = true;
		for (TranslatedExpression[] row : v) {
			// Rows are written as (a, b), (c, d), each value formatted in its column order.
			sql.append(firstRow ? "(" : ", (");
			for (int i = 0; i < row.length; i++) {
				sql.append(i > 0 ? ", " : "").append(formatExpression(row[i]));
			}
			sql.append(')');
			firstRow = false;
		}
	}

	/** FROM items with their joins. */
	public void appendTables(CacheMap<QualifiedName> list) throws Exception {
		boolean first = true;
		for (QualifiedName t : list) {
			// The first table has no join; a later one with no join type or a comma is a comma
			// join, any other type is written as, for example, LEFT JOIN, followed by its ON
			// condition when it has one.
			if (!first) {
				String join = t.getJoinType();
				if (join == null || ",".equals(join)) {
					sql.append(", ");
				} else {
					sql.append(' ').append(join).append(" JOIN ");
				}
			}
			appendName(t);
			if (!first && t.getJoinCondition() != null) {
				sql.append(" ON ").append(formatExpression(t.getJoinCondition()));
			}
			first = false;
		}
	}

	public void appendName(QualifiedName name) throws Exception {
		sql.append(formatName(name));
	}

	/** Join keys as c1 = v1 AND c2 = v2. */
	public void appendJoinValues(CacheMap<JoinValue> jv) throws Exception {
		boolean first = true;
		for (JoinValue j : jv) {
			sql.append(first ? "" : " AND ").append(quote(j.getColumn())).append(" = ").append(formatExpression(j.getValue()));
			first = false;
		}
	}

	// ---- formatting

	public String formatColumns(CacheMap<CacheEntry> columns) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (CacheEntry c : columns) {
			sb.append(sb.length() > 0 ? ", " : "").append(formatColumnName(c));
		}
		return sb.toString();
	}

	/** The columns as a select list: each item's SQL with its alias, a plain column by its name. */
	public String formatSelectList(CacheMap<CacheEntry> columns) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (CacheEntry c : columns) {
			// An item that is an Expression keeps its alias; any other entry is written as its
			// quoted column name.
			sb.append(sb.length() > 0 ? ", " : "").append(c instanceof Expression ? formatSelectItem((Expression) c) : formatColumnName(c));
		}
		return sb.toString();
	}

	private String formatColumnName(CacheEntry c) {
		// An assignment is written by its column name, and any other entry by its own name.
		if (c instanceof ColumnAssignment) {
			return quote(((ColumnAssignment) c).getColumnName());
		}
		return quote(c.getName());
	}

	public String formatJoin(Predicate join) throws Exception {
		return join == null ? "" : "ON " + formatExpression(join.getCondition());
	}

	public String formatName(QualifiedName name) throws Exception {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// A subquery in FROM is written by a clone and put in parentheses, so its text does not
		// land in this buffer.
		if (name.isSubquery()) {
			SqlWriter w = clone();
			w.build(name.getSubquery());
			sb.append('(').append(w.getSql()).append(')');
		} else {
			sb.append(formatPlainName(name));
		}
		String alias = name.getAlias();
		// The alias is written when it differs from the table name, ignoring case, or when the
		// item is a subquery; the Oracle style writes a table alias without AS.
		if (alias != null && alias.length() > 0 && (name.isSubquery() || !alias.equalsIgnoreCase(name.getName()))) {
			sb.append(isOracle() ? " " : " AS ").append(quote(alias));
		}
		return sb.toString();
	}

	private String formatPlainName(QualifiedName name) {
		StringBuilder sb = new StringBuilder();
		if (name.getCatalog() != null && name.getCatalog().length() > 0) {
			sb.append(quote(name.getCatalog())).append('.');
		}
		if (name.getSchema() != null && name.getSchema().length() > 0) {
			sb.append(quote(name.getSchema())).append('.');
		}
		// Only a bare name is looked up among the known names, so orders with Orders known comes
		// out as [Orders], while a name with a schema is kept as given.
		String n = sb.length() == 0 && name.getName() != null && knownNames.containsKey(name.getName()) ? knownNames.get(name.getName()) : name.getName();
		return sb.append(quote(n)).toString();
	}

	public String formatType(TypeSpec type) throws Exception {
		String n = type.getName();
		// In the Oracle style VARCHAR and TEXT become VARCHAR2 and the integer types become
		// NUMBER; a VARCHAR2 with no size gets 4000.
		if (isOracle()) {
			if (n.equals("VARCHAR") || n.equals("TEXT")) {
				n = "VARCHAR2";
			} else if (n.equals("INT") || n.equals("INTEGER") || n.equals("BIGINT")) {
				n = "NUMBER";
			}
		}
		// Size and scale are appended as given: DECIMAL with 10 and 2 gives DECIMAL(10, 2).
		if (type.getSize() != null) {
			n += "(" + type.getSize() + (type.getScale() != null ? ", " + type.getScale() : "") + ")";
		} else if (isOracle() && n.equals("VARCHAR2")) {
			n += "(4000)";
		}
		return n;
	}

	public String formatSortItems(CacheMap<SortItem> set) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (SortItem s : set) {
			sb.append(sb.length() > 0 ? ", " : "").append(formatExpression(s.getExpression()));
			// Only descending order is marked; ascending items are written bare.
			if (s.isDescending()) {
				sb.append(" DESC");
			}
		}
		return sb.toString();
	}

	public String formatExpressions(CacheMap<TranslatedExpression> list) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (TranslatedExpression e : list) {
			sb.append(sb.length() > 0 ? ", " : "").append(formatExpression(e));
		}
		return sb.toString();
	}

	/** The element as SQL text, written apart from this writer's text. */
	public String formatElement(BaseElement t) throws Exception {
		// Written by a clone, so this writer's buffer and column names stay as they were.
		SqlWriter w = clone();
		w.build(t);
		return w.getSql();
	}

	public String formatExpression(TranslatedExpression e) throws Exception {
		// A missing expression is written as the NULL literal.
		if (e == null) {
			return "NULL";
		}
		// The kinds are tested in order and each case returns, so the plain Expression case near
		// the end only takes what no earlier case matched.
		if (e instanceof TypedLiteral) {
			return formatLiteral(((TypedLiteral) e).getDataValue());
		}
		if (e instanceof AllColumns) {
			QualifiedName q = ((AllColumns) e).getQualifier();
			return q == null ? "*" : formatPlainName(q) + ".*";
		}
		if (e instanceof VariableExpression) {
			return ((VariableExpression) e).getQualifiedName();
		}
		if (e instanceof FunctionExpression) {
			FunctionExpression f = (FunctionExpression) e;
			// A two-argument CAST writes its second argument's name as the target type, giving
			// CAST(x AS name).
			if ("CAST".equalsIgnoreCase(f.getName()) && f.getArguments().size() == 2) {
				return "CAST(" + formatExpression(f.getArguments().get(0)) + " AS " + f.getArguments().get(1).getName() + ")";
			}
			return f.getName() + "(" + (f.isDistinct() ? "DISTINCT " : "") + formatExpressions(f.getArguments()) + ")";
		}
		if (e instanceof ColumnAssignment) {
			ColumnAssignment c = (ColumnAssignment) e;
			String col = quote(c.getColumnName());
			return c.getQualifier() == null ? col : formatPlainName(c.getQualifier()) + "." + col;
		}
		if (e instanceof ExpressionEntry) {
			return formatExpression(((ExpressionEntry) e).getExpression());
		}
		if (e instanceof Comparison) {
			return formatComparison((Comparison) e);
		}
		if (e instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) e;
			// Each logical operation is put in parentheses so that nesting keeps its grouping, as
			// in (a AND (b OR c)).
			String op = l.getOperator() == LogicalOperator.And ? " AND " : " OR ";
			return "(" + formatExpression(l.getLeft()) + op + formatExpression(l.getRight()) + ")";
		}
		if (e instanceof NotExpression) {
			return "NOT (" + formatExpression(((NotExpression) e).getOperand()) + ")";
		}
		if (e instanceof Predicate) {
			return formatExpression(((Predicate) e).getCondition());
		}
		if (e instanceof OperatorExpression) {
			OperatorExpression o = (OperatorExpression) e;
			// A missing left operand marks unary minus, written as -(x).
			if (o.getLeft() == null) {
				return "-(" + formatExpression(o.getRight()) + ")";
			}
			// MySQL does not read || as string concatenation by default, so in that style it is
			// written as CONCAT(a, b).
			if ("||".equals(o.getOperator()) && isMySql()) {
				return "CONCAT(" + formatExpression(o.getLeft()) + ", " + formatExpression(o.getRight()) + ")";
			}
			// A binary operation is put in parentheses with its operator as stored, as in (a + b).
			return "(" + formatExpression(o.getLeft()) + " " + o.getOperator() + " " + formatExpression(o.getRight()) + ")";
		}
		if (e instanceof PairExpression) {
			return formatExpression(((PairExpression) e).getLeft()) + " AND " + formatExpression(((PairExpression) e).getRight());
		}
		if (e instanceof ListExpression) {
			return "(" + formatExpressions(((ListExpression) e).getItems()) + ")";
		}
		if (e instanceof SubqueryExpression) {
			// A subquery expression is written by a clone and wrapped in parentheses.
			SqlWriter w = clone();
			w.build(((SubqueryExpression) e).getQuery());
			return "(" + w.getSql() + ")";
		}
		if (e instanceof ParameterExpression) {
			return ((ParameterExpression) e).getMarker();
		}
		if (e instanceof CaseExpression) {
			CaseExpression c = (CaseExpression) e;
			StringBuilder sb = new StringBuilder("CASE");
			if (c.getOperand() != null) {
				sb.append(' ').append(formatExpression(c.getOperand()));
			}
			// The WHEN at each index is paired with the THEN at the same index.
			for (int i = 0; i < c.getWhens().size(); i++) {
				sb.append(" WHEN ").append(formatExpression(c.getWhens().get(i))).append(" THEN ")
						.append(formatExpression(c.getThens().get(i)));
			}
			if (c.getElse() != null) {
				sb.append(" ELSE ").append(formatExpression(c.getElse()));
			}
			return sb.append(" END").toString();
		}
		if (e instanceof Expression) {
			// Any other expression is written as its quoted name.
			return quote(e.getName());
		}
		throw new InfoException("QueryException",
				MessageFormatter.format("The {0} dialect cannot write a {1}.", style(), e.getClass().getSimpleName()));
	}

	private String formatComparison(Comparison c) throws Exception {
		Operator op = c.getOperator();
		// An always-false condition is written as 1 = 0.
		if (op == Operator.FALSE) {
			return "1 = 0";
		}
		if (op == Operator.EXISTS) {
			return "EXISTS " + formatExpression(c.getRight());
		}
		// A bare value used as a condition is written as (x) IS TRUE or (x) IS NOT TRUE in the
		// MySQL style; the other styles compare it with zero, as (x) <> 0 or (x) = 0.
		if ((op == Operator.IS || op == Operator.IS_NOT) && "PREDICT TRUE".equals(c.getOperatorName())) {
			// a plain value used as a condition holds when it is true (with IS_NOT, when it is not)
			return "(" + formatExpression(c.getLeft()) + (isOracle() || !isMySql() ? (op == Operator.IS_NOT ? ") = 0" : ") <> 0")
					: (op == Operator.IS_NOT ? ") IS NOT TRUE" : ") IS TRUE"));
		}
		String right = formatExpression(c.getRight());
		if ((op == Operator.IS || op == Operator.IS_NOT) && c.getRight() instanceof TypedLiteral
				&& ((TypedLiteral) c.getRight()).getType() == DataType.BOOLEAN) {
			// want is true when the test asks for a true value: x IS FALSE gives false == true, so
			// want is false and the text is (x) = 0; x IS NOT FALSE gives false == false, so the
			// text is (x) <> 0.
			boolean want = ((TypedLiteral) c.getRight()).asBoolean(false) == (op == Operator.IS);
			return "(" + formatExpression(c.getLeft()) + (want ? ") <> 0" : ") = 0");
		}
		// Every other operator is written as left, symbol, right, with no parentheses.
		return formatExpression(c.getLeft()) + " " + op.getSymbol() + " " + right;
	}

	private String formatLiteral(TypedValue v) {
		if (v.isNull()) {
			return "NULL";
		}
		switch (v.getType()) {
		case NUMBER:
			// Numbers are written unquoted, as their text.
			return v.asString("0");
		case BOOLEAN:
			// Booleans are TRUE and FALSE in the MySQL style and 1 and 0 elsewhere.
			return isMySql() ? (v.getBoolean(false) ? "TRUE" : "FALSE") : (v.getBoolean(false) ? "1" : "0");
		default:
			// Other values become single-quoted strings with each quote doubled, so O'Neil gives
			// 'O''Neil'; MySQL also reads backslash as an escape inside strings, so in that style
			// backslashes are doubled too.
			String s = v.asString("").replace("'", "''");
			if (isMySql()) {
				s = s.replace("\\", "\\\\");
			}
			return "'" + s + "'";
		}
	}

	/** A name in the dialect's quotes: [x] for Sqlite, `x` for MySQL, "x" for Oracle. */
	public String quote(String name) {
		if (name == null) {
			return "";
		}
		// A quote character inside the name is doubled: a`b gives `a``b` in the MySQL style, and
		// a]b gives [a]]b] in the Sqlite style.
		if (isMySql()) {
			return "`" + name.replace("`", "``") + "`";
		}
		if (isOracle()) {
			return "\"" + name.replace("\"", "\"\"") + "\"";
		}
		return "[" + name.replace("]", "]]") + "]";
	}

}
