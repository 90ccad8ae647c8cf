package SeldaLor;

import java.sql.Types;
import java.util.List;

/**
 * A table the connection makes up itself (sys_identity): its name, its columns (the real ones,
 * then the pseudo columns it takes as input), a lookup of those columns by name, and the rows it
 * fetches for a query.
 */
public abstract class SystemTable {
	protected final String name;
	protected int columnCount;
	protected PseudoColumn[] pseudoColumns = new PseudoColumn[0];
	protected Column[] columns;
	protected ColumnLookup columnLookup;

	protected SystemTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Puts the pseudo columns after the real ones and numbers all of them; a subclass makes its real columns first. */
	public void initColumns() throws Exception {
		// columns must already hold the columnCount real columns, with room left for every pseudo
		// column. The pseudo columns fill the slots after columnCount.
		for (int i = 0; i < pseudoColumns.length; i++) {
			columns[columnCount + i] = new Column(name, pseudoColumns[i].getColumnName(), Types.VARCHAR);
		}
		// Ordinals start at 1. With 3 real and 2 pseudo columns, the real ones are 1 to 3 and the
		// pseudo ones are 4 and 5.
		for (int i = 0; i < columns.length; i++) {
			columns[i].setOrdinal(i + 1);
		}
		columnLookup = new ColumnLookup(columns);
	}

	/** A text column of the table at that position, of at most size characters. */
	protected Column createColumn(int index, String columnName, int size) {
		Column c = new Column(name, columnName, Types.VARCHAR);
		c.setOrdinal(index + 1);
		c.setLength(size);
		return c;
	}

	public Column[] getColumns() throws Exception {
		// Columns are built on first use only; later calls return the same array.
		if (columns == null) {
			initColumns();
		}
		return columns;
	}

	/** The rows of the table for the query the handle carries (with its session). */
	public abstract List<AuthSettings> fetchRows(QueryContext target, TableRequest targetInfo, RowFilter filter) throws Exception;

	/** The rows fetched for the session, as a table of the real columns. */
	public Table read(QueryHandle handle) throws Exception {
		// Only the first columnCount columns are kept, so the pseudo columns are left out of the
		// result.
		Column[] cols = java.util.Arrays.copyOf(getColumns(), columnCount);
		Table t = new Table(cols);
		// The handle stands in as the query context, and no table request or filter is passed.
		for (AuthSettings r : fetchRows(handle, null, null)) {
			Object[] values = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				// Values are read by column name in column order, so each row array lines up with
				// cols.
				values[i] = r.getValue(cols[i].getName());
			}
			t.addRow(values);
		}
		return t;
	}
}
