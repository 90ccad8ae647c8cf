package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A result of the engine: columns and rows, read forward with next() (or positioned with
 * moveTo) and getValue.
 */
public class Table {
	private final List<Column> columns = new ArrayList<>();
	protected final List<Object[]> rows = new ArrayList<>();
	/**
	 * -1 is before the first row and rows.size() is after the last.
	 */
	private int position = -1;
	private boolean closed;

	public Table() {
	}

	public Table(Column[] columns) {
		for (Column c : columns) {
			addColumn(c);
		}
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	public Column[] getColumns() {
		return columns.toArray(new Column[0]);
	}

	public int getColumnCount() {
		return columns.size();
	}

	public void addRow(Object[] row) {
		// Every row must have exactly one value per column; any other length throws.
		if (row.length != columns.size()) {
			throw new IllegalArgumentException("The row has " + row.length + " values for " + columns.size() + " columns.");
		}
		rows.add(row);
	}

	/** The rows (each an array in column order). */
	public List<Object[]> getRows() {
		// This is the live list, so changes to it show in the table.
		return rows;
	}

	/** Moves to the next row; false after the last one. */
	public boolean next() throws Exception {
		// Once the cursor is past the end, or the table is closed, it stays put and repeated calls
		// keep returning false.
		if (closed || position >= rows.size()) {
			return false;
		}
		position++;
		return position < rows.size();
	}

	/** Positions the cursor on a row (from 0); -1 goes before the first row. */
	public void moveTo(int row) throws Exception {
		// Valid positions run from -1 (before the first row) to rows.size() (after the last), and
		// both ends are allowed.
		if (row < -1 || row > rows.size()) {
			throw new RowNotFoundException(MessageFormatter.format("Row {0} is out of range.", row));
		}
		position = row;
	}

	/**
	 * Whether the result has a current row, moving to the first row when the cursor is still
	 * before it (a single-row lookup reads getValue right after).
	 */
	public boolean hasRows() throws Exception {
		// The cursor moves only when it is before the first row; otherwise this reports without
		// moving.
		if (position < 0) {
			return next();
		}
		return !closed && position < rows.size();
	}

	public int getPosition() {
		return position;
	}

	/** The value of a column (from 0) of the current row. */
	public Object getValue(int column) throws Exception {
		// Before the first row or past the last there is nothing to read.
		if (position < 0 || position >= rows.size()) {
			throw new RowNotFoundException("There is no current row.");
		}
		return rows.get(position)[column];
	}

	/** The value of a column converted to an SQL type (java.sql.Types). */
	public Object getObject(int column, int sqlType) throws Exception {
		return ValueConverter.convert(getValue(column), sqlType);
	}

	/** The value of a column converted to an SQL type (getObject). */
	public Object getValue(int column, int sqlType) throws Exception {
		return getObject(column, sqlType);
	}

	public int getRowCount() {
		return rows.size();
	}

	/** The column of that name, qualified by the table name or alias when one is given; null when none matches. */
	public Column getColumn(String name, String table) {
		int i = findColumn(name, table);
		return i < 0 ? null : columns.get(i);
	}

	/** The index of the column of that name, qualified by the table name or alias when one is given; -1 when none matches. */
	public int findColumn(String name, String table) {
		for (int i = 0; i < columns.size(); i++) {
			// When names repeat, the first match wins.
			if (columns.get(i).matches(name, table)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() throws Exception {
		// Closing stops next and hasRows, but the rows themselves are kept.
		closed = true;
	}
}
