package SeldaLor;

/**
 * A table used as an expression node: its (qualified) name, the alias it is read under, the
 * columns read from it, its table hints and the FROM source it is bound to.
 */
public class TableReference extends TranslatedExpression {
	private QualifiedName tableName;
	private final String tableAlias;
	private CacheMap<CacheEntry> columns;
	private final CacheMap<String> hints;
	private final TableSource source;

	public TableReference(QualifiedName tableName, String tableAlias, CacheMap<CacheEntry> columns, CacheMap<String> hints,
			TableSource source) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		// Null column and hint lists become empty ones, so iterating over them needs no check.
		this.columns = columns == null ? new CacheMap<>() : columns;
		this.hints = hints == null ? new CacheMap<>() : hints;
		this.source = source;
	}

	public QualifiedName getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public CacheMap<CacheEntry> getColumns() {
		return columns;
	}

	public CacheMap<String> getHints() {
		return hints;
	}

	public TableSource getSource() {
		return source;
	}

	/** The table's own name (without namespace and schema). */
	@Override
	public String getName() {
		// Null when there is no table name.
		return tableName == null ? null : tableName.getLocalName();
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		// The name is visited before the columns.
		if (tableName != null) {
			tableName.accept(v);
		}
		for (CacheEntry c : columns) {
			c.accept(v);
		}
	}

	@Override
	protected void copyChildren() {
		// Only tableName and columns go through copy; the alias, hints and source are kept as they
		// are.
		tableName = copy(tableName);
		columns = copy(columns);
	}

	/** The name as written, with its alias: [ns.][schema.]table [alias]. */
	@Override
	public String toString() {
		String name = tableName == null ? "" : tableName.getFullName();
		// s.Items with alias i gives "s.Items i". No alias, or an empty one, gives the name alone.
		return tableAlias == null || tableAlias.isEmpty() ? name : name + " " + tableAlias;
	}
}
