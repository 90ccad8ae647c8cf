package SeldaLor;

/**
 * The columns of the tables a query reads, from the source's metadata.
 */
public class Catalog {
	private final DateContext context;

	public Catalog(DateContext context) {
		this.context = context;
	}

	public DateContext getContext() {
		return context;
	}

	/** The table's columns; fails when the source does not know them. */
	public ColumnInfo[] getColumns(String catalog, String schema, String table) throws InfoException {
		// catalog and schema are not used; the columns are found by table name alone.
		Column[] columns = SchemaCache.getTable(new SourceProperties(context), table).getColumns();
		ColumnInfo[] out = new ColumnInfo[columns.length];
		for (int i = 0; i < columns.length; i++) {
			out[i] = new ColumnInfo(table, columns[i].getName(), columns[i].getDataType());
		}
		return out;
	}
}
