package SeldaLor;

import java.util.Vector;

/**
 * A result the program makes itself (not read from a source): columns and rows of values, added
 * to the table by build(). Its row count is the affected-row count when one is set.
 */
public class SyntheticResultSet extends Table {
	private final ConnectionContext context;
	private final Vector<Vector<Object>> values;
	/**
	 * -1 means no count was set, and getRowCount then counts the table's rows.
	 */
	private int rowCount = -1;
	private boolean built;

	public SyntheticResultSet(ConnectionContext context, Column[] columns, Vector<Vector<Object>> values) {
		super(columns);
		this.context = context;
		// A null list becomes empty, so build adds no rows.
		this.values = values == null ? new Vector<>() : values;
	}

	public ConnectionContext getContext() {
		return context;
	}

	/** The number of rows the statement affected, which getRowCount then gives. */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/** Adds the values as rows (once). */
	public void build() {
		// Guards against adding the rows twice when build is called again.
		if (built) {
			return;
		}
		built = true;
		for (Vector<Object> row : values) {
			addRow(row.toArray());
		}
	}

	@Override
	public int getRowCount() {
		// A count set to 0 or more replaces the actual row count, even when rows exist.
		return rowCount >= 0 ? rowCount : super.getRowCount();
	}
}
