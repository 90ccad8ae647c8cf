/*
 * Immutable value built once by the constructor and read back through getters only; the pk fields
 * locate the referenced column by catalog, schema, table and column, the fk fields locate the
 * referencing column, sequence orders this column among the key's columns, and keyName names the
 * key.
 */
package SeldaLor;

/**
 * One column of a foreign key: the referenced (primary) column and the referencing one.
 */
public class ForeignKey {
	private final String pkCatalog;
	private final String pkSchema;
	private final String pkTable;
	private final String pkColumn;
	private final String fkCatalog;
	private final String fkSchema;
	private final String fkTable;
	private final String fkColumn;
	private final int sequence;
	private final String keyName;

	/**
	 * Values are stored as given, with no checks; the pk arguments come before the fk ones, so
	 * swapping the two groups silently reverses the direction of the reference.
	 */
	public ForeignKey(String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog, String fkSchema,
			String fkTable, String fkColumn, int sequence, String keyName) {
		this.pkCatalog = pkCatalog;
		this.pkSchema = pkSchema;
		this.pkTable = pkTable;
		this.pkColumn = pkColumn;
		this.fkCatalog = fkCatalog;
		this.fkSchema = fkSchema;
		this.fkTable = fkTable;
		this.fkColumn = fkColumn;
		this.sequence = sequence;
		this.keyName = keyName;
	}

	public String getPkCatalog() { return pkCatalog; }
	public String getPkSchema() { return pkSchema; }
	public String getPkTable() { return pkTable; }
	public String getPkColumn() { return pkColumn; }
	public String getFkCatalog() { return fkCatalog; }
	public String getFkSchema() { return fkSchema; }
	public String getFkTable() { return fkTable; }
	public String getFkColumn() { return fkColumn; }
	public int getSequence() { return sequence; }
	public String getKeyName() { return keyName; }
}
