package SeldaLor;

/**
 * A table's columns as the rewriters look them up by name.
 */
public class TableDef extends Table {
	public TableDef(Column[] columns) {
		super(columns);
	}

	/** The column of that name (ignoring case), or null. */
	public Column getColumn(String name) {
		// With no table given, the name alone decides the match.
		return getColumn(name, null);
	}
}
