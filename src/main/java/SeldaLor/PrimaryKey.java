/*
 * Holds one immutable row of primary-key metadata: the table's catalog, schema and name, one key
 * column, that column's position and the key's name.
 */
package SeldaLor;

/**
 * One column of a table's primary key, with its position in the key (from 1).
 */
public class PrimaryKey {
	private final String catalog;
	private final String schema;
	private final String tableName;
	private final String columnName;
	/**
	 * A two-column key is held as two of these objects, with sequence 1 and 2.
	 */
	private final int sequence;
	private final String keyName;

	public PrimaryKey(String catalog, String schema, String tableName, String columnName, int sequence, String keyName) {
		this.catalog = catalog;
		this.schema = schema;
		this.tableName = tableName;
		this.columnName = columnName;
		this.sequence = sequence;
		this.keyName = keyName;
	}

	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getTableName() { return tableName; }
	public String getColumnName() { return columnName; }
	public int getSequence() { return sequence; }
	public String getKeyName() { return keyName; }
}
