package SeldaLor;

/**
 * A column a query can read, as a column resolver provides it.
 */
public class QueryColumn extends Column {
	public QueryColumn(String tableName, String name, int dataType) {
		// Passes the table name, name and type to Column unchanged.
		super(tableName, name, dataType);
	}
}
