package SeldaLor;

/**
 * The result of a statement that changes rows: one row with the count, which getRowCount also
 * gives.
 */
public class CountTable extends Table {
	private final int count;

	public CountTable(int count) {
		// One INTEGER column named RowsAffected holding one row.
		super(new Column[] { new Column("", "RowsAffected", java.sql.Types.INTEGER) });
		this.count = count;
		addRow(new Object[] { count });
	}

	@Override
	public int getRowCount() {
		// This is the affected count, not the table's single row.
		return count;
	}
}
