package SeldaLor;

import java.sql.Types;
import java.util.Vector;

/**
 * The result of a statement that returns no rows of its own: one row with the affected-row count
 * (AFFECTED_ROWS), which is also the result's row count.
 */
public class ResultSetBuilder {
	private final ConnectionContext context;
	private final Column[] columns;
	private int affectedRows;

	/** The columns are null for the affected-row column alone. */
	public ResultSetBuilder(ConnectionContext context, Column[] columns) {
		this.context = context;
		this.columns = columns;
	}

	public ResultSetBuilder setAffectedRows(int affectedRows) {
		this.affectedRows = affectedRows;
		return this;
	}

	public Table build() {
		// Without columns, the result has the one INTEGER affected-rows column.
		Column[] cols = columns != null ? columns : new Column[] { new Column("", CacheStatement.AFFECTED_ROWS_COLUMN, Types.INTEGER) };
		Vector<Vector<Object>> rows = new Vector<>();
		// Only the affected-rows column gets a row. Given columns get no rows at all, yet the row
		// count is still affectedRows.
		if (columns == null) {
			Vector<Object> row = new Vector<>();
			row.add(affectedRows);
			rows.add(row);
		}
		SyntheticResultSet result = new SyntheticResultSet(context, cols, rows);
		result.setRowCount(affectedRows);
		result.build();
		return result;
	}
}
