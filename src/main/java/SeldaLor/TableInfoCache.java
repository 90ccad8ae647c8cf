package SeldaLor;

import java.util.TreeMap;

/**
 * The columns of a source table as its metadata describes them (types, sizes, keys), kept for
 * the cache runs of a statement.
 */
public class TableInfoCache implements ColumnCache {
	/**
	 * Names ignore case, and a later column of the same name replaces an earlier one.
	 */
	private final TreeMap<String, Column> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public TableInfoCache(Column[] columns) {
		if (columns != null) {
			for (Column c : columns) {
				this.columns.put(c.getName(), c);
			}
		}
	}

	@Override
	public Column getColumn(String name) {
		// This map cannot compare a null key, hence the check.
		return name == null ? null : columns.get(name);
	}
}
