package SeldaLor;

/**
 * The rows of a result with the cache's deleted flag (CacheStatement.DELETED_FLAG_COLUMN), false
 * for every row read from the source; a result that has the column already keeps it.
 */
public class DeleteFlagTable extends ResultWrapper {
	/**
	 * Set only by columns(); map() relies on it.
	 */
	private boolean added;

	public DeleteFlagTable(Table inner) {
		super(inner);
	}

	@Override
	protected Column[] columns(Column[] innerColumns) {
		for (Column c : innerColumns) {
			// Case-insensitive, so a differently cased flag column isn't added twice.
			if (CacheStatement.DELETED_FLAG_COLUMN.equalsIgnoreCase(c.getName())) {
				return innerColumns;
			}
		}
		added = true;
		Column[] out = java.util.Arrays.copyOf(innerColumns, innerColumns.length + 1);
		// With no inner columns the flag column has no table name.
		out[innerColumns.length] = new Column(innerColumns.length == 0 ? null : innerColumns[0].getTableName(),
				CacheStatement.DELETED_FLAG_COLUMN, java.sql.Types.BOOLEAN);
		return out;
	}

	@Override
	protected Object[] map(Object[] row) {
		// Makes columns() run first, so added is set before the first row is mapped.
		getColumns();
		if (!added) {
			return row;
		}
		Object[] out = java.util.Arrays.copyOf(row, row.length + 1);
		out[row.length] = Boolean.FALSE;
		return out;
	}
}
