package SeldaLor;

import java.util.List;

/**
 * The row an expression is evaluated on: the columns, the current row's values, the rows of its
 * group when the query groups, and the output values already computed (found by their labels).
 */
public class RowFrame {
	final List<Column> columns;
	Object[] row;
	List<Object[]> group;
	String[] outputLabels;
	Object[] output;
	/**
	 * Null for a frame of a top-level query.
	 */
	RowFrame parent;

	public RowFrame(List<Column> columns, Object[] row) {
		this.columns = columns;
		this.row = row;
	}

	/** A frame over the row, inside the frame of an enclosing query (for correlated names). */
	public RowFrame(List<Column> columns, Object[] row, RowFrame parent) {
		this(columns, row);
		this.parent = parent;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public Object[] getRow() {
		return row;
	}

	/**
	 * The index of a column, qualified by a table name or alias or not; an unqualified name that
	 * two tables have is ambiguous. -1 when no column has the name.
	 */
	public int indexOf(String name, String table) throws InfoException {
		// Every column is scanned, so an ambiguous unqualified name is caught even after a first
		// match.
		int found = -1;
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).matches(name, table)) {
				// A table-qualified name that matches twice is no error; the first match wins.
				if (found >= 0 && table == null) {
					throw ErrorFactory.create("QueryException", "The column [{0}] is ambiguous.", name);
				}
				if (found < 0) {
					found = i;
				}
			}
		}
		return found;
	}
}
