package SeldaLor;

/**
 * One key of an ORDER BY: the sorted expression as SQL text and its direction.
 */
public class SortKey {
	private final String column;
	private final SortDirection direction;

	public SortKey(String column, SortDirection direction) {
		this.column = column;
		// A null direction means ascending.
		this.direction = direction == null ? SortDirection.Asc : direction;
	}

	/** The key of a parsed ORDER BY item: a column by its name, any other expression as SQL. */
	public SortKey(SortItem item) {
		this(textOf(item.getExpression()), item.isDescending() ? SortDirection.Desc : SortDirection.Asc);
	}

	private static String textOf(TranslatedExpression e) {
		// A column keeps its bare name, unquoted. Any other expression is written in the default
		// dialect.
		if (e instanceof ColumnAssignment) {
			return ((ColumnAssignment) e).getColumnName();
		}
		try {
			return DatabaseDialect.createDefault().formatExpression(e);
		} catch (Exception ex) {
			// An expression the default dialect cannot write falls back to its string form instead
			// of failing.
			return String.valueOf(e);
		}
	}

	public String getColumn() {
		return column;
	}

	/** The sorted expression's text (the column under the name sort criteria use). */
	public String getExpression() {
		return column;
	}

	public SortDirection getDirection() {
		return direction;
	}
}
