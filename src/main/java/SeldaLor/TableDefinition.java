package SeldaLor;

/**
 * TableMeta under the name the table reference nodes give it: the table and its columns.
 */
public class TableDefinition extends TableMeta {
	public TableDefinition(TableInfo table, Column[] columns) {
		// The columns are kept as given, and TableMeta turns null into an empty array.
		super(table, columns);
	}
}
