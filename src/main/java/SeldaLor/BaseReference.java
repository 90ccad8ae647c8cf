package SeldaLor;

/**
 * A SELECT the engine builds for itself (over one table, or as a copy of another query). A plain
 * reference may be answered from the cache; CachedReference carries the flag.
 */
public class BaseReference extends SelectStatement implements CachedQuery {

	public BaseReference(Options options) {
		super(options);
	}

	/** A SELECT parsed from the reader. */
	public BaseReference(TokenReader reader, Options options) throws Exception {
		super(reader, options);
		qualifiedName = tables.isEmpty() ? null : tables.get(0);
	}

	/** SELECT * FROM table. */
	public BaseReference(QualifiedName table) {
		super((Options) null);
		if (table != null) {
			tables.add(table);
			qualifiedName = table;
			tableName = table.getTableName();
		}
		selectList.add(new AllColumns(null));
	}

	/** Replaces the select list. */
	@SuppressWarnings("unchecked")
	public void setSelect(@SuppressWarnings("rawtypes") ExpressionList items) {
		selectList = (ExpressionList<Expression>) items;
	}

	/** The FROM items (tables, sub-selects and joined tables). */
	public CacheMap<QualifiedName> getItems() {
		return tables;
	}

	public void addTable(QualifiedName table) {
		tables.add(table);
	}

	/** The one table the reference reads, or null when it reads none (no FROM). */
	public QualifiedName getQualifiedName() {
		return qualifiedName;
	}

	/** Sets the table the reference reads, replacing its first FROM table. */
	public void setQualifiedName(QualifiedName table) {
		if (!tables.isEmpty()) {
			tables.remove(0);
		}
		if (table != null) {
			tables.add(0, table);
		}
		qualifiedName = table;
		tableName = table == null ? null : table.getTableName();
	}

	@Override
	public boolean isCached() {
		return true;
	}
}
