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

	/** The engine's own copy of a parsed select, which the rewrite passes take. */
	public static BaseReference of(QueryStatement q) {
		if (q instanceof BaseReference) {
			return (BaseReference) q;
		}
		BaseReference r = new BaseReference(q.getOptions());
		r.copyFrom(q);
		return r;
	}

	/** The FROM item the query reads from (its first), or null. */
	public QualifiedName getSource() {
		return tables.isEmpty() ? null : tables.get(0);
	}

	/** The items of the select list. */
	public CacheMap<TranslatedExpression> getItems() {
		CacheMap<TranslatedExpression> items = new CacheMap<>();
		items.addAll(getSelectList());
		return items;
	}

	@Override
	public boolean isCached() {
		return true;
	}
}
