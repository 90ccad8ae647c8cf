package SeldaLor;

/**
 * All the columns of one table in a select list: table.*.
 */
public class TableSource extends AllColumns {
	public TableSource(QualifiedName table) {
		super(table);
	}
}
