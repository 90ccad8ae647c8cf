package SeldaLor;

/**
 * A table with its columns, as a data source describes it.
 */
public class TableMeta {
	private final TableInfo table;
	private final Column[] columns;

	public TableMeta(TableInfo table, Column[] columns) {
		this.table = table;
		// Null columns become an empty array, so the lookups never loop over null.
		this.columns = columns == null ? new Column[0] : columns;
	}

	public TableInfo getTable() { return table; }
	public String getName() { return table.getName(); }
	/**
	 * Returns the array itself, not a copy.
	 */
	public Column[] getColumns() { return columns; }

	/** The column of that name (ignoring case), or null. */
	public Column getColumn(String name) {
		for (Column c : columns) {
			// The first column that matches while ignoring case wins. A null name matches none.
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public boolean contains(String column) {
		return getColumn(column) != null;
	}

	public String getProperty(String key) {
		return table.getProperty(key);
	}
}
