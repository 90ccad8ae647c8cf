package SeldaLor;

/**
 * The rows of a result that are not flagged deleted (the cache's deleted flag is not true): an
 * empty cache has no use for rows the source has deleted.
 */
public class SoftDeleteTable extends ResultWrapper {
	public SoftDeleteTable(Table inner) {
		super(inner);
	}

	@Override
	protected Object[] map(Object[] row) {
		// The flag column is looked up for each row; when the result has no such column (a
		// negative index), every row is kept.
		int flag = inner.findColumn(CacheStatement.DELETED_FLAG_COLUMN, null);
		// A null row is left out of the result. A flag that does not read as a boolean counts as
		// false, so that row stays.
		return flag >= 0 && PlatformUtil.parseBoolean(row[flag], false) ? null : row;
	}
}
