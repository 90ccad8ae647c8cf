package SeldaLor;

/**
 * A SELECT the engine builds for itself (over one table, or as a copy of another query). A plain
 * reference may be answered from the cache; CachedReference carries the flag.
 */
public class BaseReference extends SelectStatement implements CachedQuery {

	public BaseReference(Options options) {
		super(options);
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

	public void addTable(QualifiedName table) {
		tables.add(table);
	}

	@Override
	public boolean isCached() {
		return true;
	}
}
