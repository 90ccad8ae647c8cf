package SeldaLor;

/**
 * Implemenation of the Builder pattern. The concrete builders will subclass
 * this object and override the implemenation methods on an as-needed basis.
 * 
 */

public abstract class DatabaseDialect {

	protected DatabaseDialect(Options context) {

		this.context = context;

	}

	public String getName() {
		// Reports Sqlite unless a subclass overrides it.
		return DIALECT_SQLITE;
	}

	public static DatabaseDialect createDefault() throws Exception {

		return forName(DIALECT_SQLITE);

	}

	/**
	 * Registry keys are upper-case. A null or unknown name gives a clone of the Sqlite dialect,
	 * and the recursion ends only if Sqlite is in the registry.
	 */
	public static DatabaseDialect forName(String name) throws Exception {

		String key = name != null ? name.toUpperCase() : "";
		if (SqlWriter.REGISTRY.containsKey(key))
			return SqlWriter.REGISTRY.get(key).clone();
		else
			return forName(DIALECT_SQLITE);
	}

	/**
	 * Unlike forName, an unknown name returns the given default as it is, without cloning.
	 */
	public static DatabaseDialect forNameOrDefault(String name,
			DatabaseDialect defaultDialect) throws Exception {

		String key = name != null ? name.toUpperCase() : "";
		if (SqlWriter.REGISTRY.containsKey(key))
			return SqlWriter.REGISTRY.get(key).clone();
		else
			return defaultDialect;
	}

	/**
	 * A null context is replaced by the default SqlContext.
	 */
	public static DatabaseDialect create( Options context)
			throws Exception {

		if (null == context) {
			context = SqlContext.getDefault();
		}

		DefaultDialect dialect = new DefaultDialect(context);

		return dialect;
	}

	/**
	 * The builder is replaceable, so each call below reaches whichever builder was set last.
	 */
	public void setBuilder(SqlWriter builder) {
		this.builder = builder;
	}

	/** Writes the RENAME (build for the rename statement). */
	public void setBuilder(RenameStatement statement) throws Exception {
		build(statement);
	}

	/** The element as SQL text (formatElement under the name statement formatters use). */
	public String format(BaseElement element) throws Exception {
		return formatElement(element);
	}

	public void appendNodes(CacheMap<QualifiedName> list) {
		this.builder.appendNodes(list);
	}

	public void build(BaseElement n) throws Exception {

		builder.build(n);

	}

	public void build(InsertStatement x) throws Exception {

		builder.build(x);

	}

	public void build(UpdateStatement x) throws Exception {

		builder.build(x);

	}

	public void build(DeleteStatement x) throws Exception {

		builder.build(x);

	}

	public void build(CreateTableStatement x) throws Exception {

		builder.build(x);

	}

	public void build(DropTableStatement x) throws Exception {

		builder.build(x);

	}

	public void build(CreateIndexStatement x) throws Exception {

		builder.build(x);

	}

	public void build(DropIndexStatement x) throws Exception {

		builder.build(x);

	}

	public void build(TableStatement x) throws Exception {

		builder.build(x);

	}

	public void build(UpsertStatement u) throws Exception {

		builder.build(u);

	}

	public void build(ProcedureCall x) throws Exception {

		builder.build(x);

	}

	public void build(QueryStatement q) throws Exception {

		builder.build(q);

	}

	public void build(AlterTableStatement x) throws Exception {

		builder.build(x);

	}

	public void build(TruncateStatement x) throws Exception {

		builder.build(x);

	}

	public void buildNested(BaseElement x) throws Exception {

		builder.buildNested(x);

	}

	public void build(SqlStatement m) throws Exception {

		builder.build(m);

	}

	public void setOptions(boolean top, boolean output) {

		builder.setOptions(top, output);

	}

	public void appendCriteria(TranslatedExpression criteria, TranslatedExpression use)
			throws Exception {

		builder.appendCriteria(criteria, use);

	}

	public void appendExpressions(CacheMap<TranslatedExpression> list) throws Exception {

		builder.appendExpressions(list);

	}

	public void appendHaving(Predicate having) throws Exception {

		builder.appendHaving(having);

	}

	public void appendSortItems(CacheMap<SortItem> nodes) throws Exception {

		builder.appendSortItems(nodes);

	}

	public void appendOrderBy(Predicate orderBy) throws Exception {

		builder.appendOrderBy(orderBy);

	}

	public void appendSet(CacheMap<CacheEntry> set) throws Exception {

		builder.appendSet(set);

	}

	public void appendColumns(CacheMap<CacheEntry> columns) throws Exception {

		builder.appendColumns(columns);

	}

	public void appendValues(CacheMap<ValueItem> values) throws Exception {

		builder.appendValues(values);

	}

	public void appendRow(CacheMap<CacheEntry> row) throws Exception {

		builder.appendRow(row);

	}

	public void appendValueRows(CacheMap<TranslatedExpression[]> v) throws Exception {

		builder.appendValueRows(v);

	}

	public void appendTables(CacheMap<QualifiedName> list) throws Exception {

		builder.appendTables(list);

	}

	public void appendName(QualifiedName name) throws Exception {

		builder.appendName(name);

	}

	public void appendJoinValues(CacheMap<JoinValue> jv) throws Exception {

		builder.appendJoinValues(jv);

	}

	public void setMetadata(Metadata mMetadata) {

		builder.setMetadata(mMetadata);

	}

	public Metadata getMetadata() {
		return builder.getMetadata();
	}

	public String formatColumns(CacheMap<CacheEntry> columns)
			throws Exception {

		return builder.formatColumns(columns);
	}

	public String formatJoin(Predicate join) throws Exception {

		return builder.formatJoin(join);
	}

	public String formatExpression(TranslatedExpression node) throws Exception {

		return builder.formatExpression(node);
	}

	public String formatName(QualifiedName name) throws Exception {

		return builder.formatName(name);

	}

	public String formatType(TypeSpec type) throws Exception {

		return builder.formatType(type);

	}

	public String formatSortItems(CacheMap<SortItem> set)
			throws Exception {

		return builder.formatSortItems(set);

	}

	public String formatExpressions(CacheMap<TranslatedExpression> list)
			throws Exception {

		return builder.formatExpressions(list);

	}

	/** The columns as a select list. */
	public String formatSelectList(CacheMap<CacheEntry> columns) throws Exception {
		return builder.formatSelectList(columns);
	}

	/** The table name in this dialect's quotes (formatName under the name the query item uses). */
	public String formatTable(QualifiedName table) throws Exception {
		return formatName(table);
	}

	/** The condition's SQL, "" when there is none. */
	public String formatCriteria(TranslatedExpression criteria) throws Exception {
		return criteria == null ? "" : formatExpression(criteria);
	}

	/** The ORDER BY items (formatSortItems under the name the query item uses). */
	public String formatOrderBy(CacheMap<SortItem> orderBy) throws Exception {
		return formatSortItems(orderBy);
	}

	/** The GROUP BY expressions (formatExpressions under the name the query item uses). */
	public String formatGroupBy(CacheMap<TranslatedExpression> groupBy) throws Exception {
		return formatExpressions(groupBy);
	}

	/** A row count (LIMIT or OFFSET) as SQL, "" when there is none. */
	public String formatNumber(TranslatedExpression count) throws Exception {
		return count == null ? "" : formatExpression(count);
	}

	/** The whole statement's SQL (formatElement under the name the query item uses). */
	public String formatStatement(BaseElement statement) throws Exception {
		return formatElement(statement);
	}

	public String getSql() throws Exception {

		return builder.getSql();

	}

	public String formatElement(BaseElement t) throws Exception {

		return builder.formatElement(t);

	}

	public String[] getColumnNames() {

		return builder.getColumnNames();

	}

	public Options getContext() {
		return context;
	}

	/**
	 * Subclasses must clone, because forName hands out a clone of the registered instance for each
	 * use.
	 */
	@Override
	public abstract DatabaseDialect clone();

	/** The SQL written so far (getSql under the name some callers use); once setSource gave a SELECT to build, that SELECT. */
	public String toSql() throws Exception {
		return source != null ? formatElement(source) : getSql();
	}

	/** The SELECT that setTable, setColumns and setCondition fill. */
	private BaseReference source;

	public void setSource(Node source) {
		this.source = (BaseReference) source;
	}

	public void setTable(QualifiedName table) {
		source.setQualifiedName(table);
	}

	/** The select list: the columns (ColumnReference items) in order. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setColumns(CacheMap columns) {
		ExpressionList<Expression> list = new ExpressionList<>();
		for (Object c : columns) {
			list.add((Expression) c);
		}
		source.setSelect(list);
	}

	public void setCondition(TranslatedExpression condition) {
		source.setWhere(condition);
	}

	/** The element as SQL text, written apart from this dialect's accumulated text. */
	public String toSql(BaseElement element) throws Exception {
		return formatElement(element);
	}

	/** Appends the element's SQL (build under the name some callers use). */
	public void append(BaseElement element) throws Exception {
		build(element);
	}

	/** Appends the expression's SQL text and returns it (formatExpression for callers that read getSql after). */
	public String translate(TranslatedExpression expression) throws Exception {
		return builder.appendExpression(expression);
	}

	/** The name in this dialect's quotes (formatName under the name some callers use). */
	public String quoteName(QualifiedName name) throws Exception {
		return formatName(name);
	}

	// Dialects.
	public static final String DIALECT_SQLITE = "Sqlite";
	public static final String DIALECT_MYSQL = "MySQL";
	public static final String DIALECT_ORACLE = "Oracle";

	/**
	 * Created with this instance, so each dialect has its own builder unless setBuilder replaces
	 * it.
	 */
	private Options context = null;

	private SqlWriter builder = new SqlWriter(this);

}
