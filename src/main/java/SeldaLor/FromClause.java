package SeldaLor;

/**
 * The FROM side of a parsed statement as a change reader sees it: the table the statement reads
 * and the column items it asks for (a SELECT's select list, else the columns it names).
 */
public class FromClause {
	private final BaseElement statement;

	public FromClause(BaseElement statement) {
		this.statement = statement;
	}

	public QualifiedName getTableName() {
		return statement.getTable();
	}

	public CacheMap<CacheEntry> getColumns() {
		ExpressionList<Expression> select = statement.getSelectList();
		// Without a select list, the columns the statement names are returned instead.
		if (select.isEmpty()) {
			return statement.getColumns();
		}
		// The select items go into a new map on each call.
		CacheMap<CacheEntry> items = new CacheMap<>();
		items.addAll(select);
		return items;
	}
}
