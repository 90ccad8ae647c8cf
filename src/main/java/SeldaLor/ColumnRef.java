package SeldaLor;

/**
 * A reference to a column: its name and the table name or alias it is qualified with.
 */
public interface ColumnRef {
	String getName();

	/**
	 * The column name as distinct from getName; the difference between the two is up to each
	 * implementation.
	 */
	String getColumnName();

	/** The table name or alias, or null for a bare column. */
	String getTableName();
}
