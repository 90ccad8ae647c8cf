/*
 * Holds one column of one index as a fixed value: where the table is (catalog, schema, name),
 * which index, which column, whether the index is unique, and the column's position in it.
 */
package SeldaLor;

/**
 * One column of an index of a table.
 */
public class IndexInfo {
	private final String catalog;
	private final String schema;
	private final String tableName;
	private final String indexName;
	private final String columnName;
	private final boolean unique;
	private final int position;

	/**
	 * Stores each argument as given, with no checks; nulls and any position value are kept.
	 */
	public IndexInfo(String catalog, String schema, String tableName, String indexName, String columnName, boolean unique,
			int position) {
		this.catalog = catalog;
		this.schema = schema;
		this.tableName = tableName;
		this.indexName = indexName;
		this.columnName = columnName;
		this.unique = unique;
		this.position = position;
	}

	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getTableName() { return tableName; }
	public String getIndexName() { return indexName; }
	public String getColumnName() { return columnName; }
	public boolean isUnique() { return unique; }
	public int getPosition() { return position; }
}
