package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A result over another one, read forward: each row of the inner result is mapped (map may drop
 * it by returning null) and the columns may be changed (columns). Closing the wrapper closes the
 * inner result.
 */
public class ResultWrapper extends Table {
	protected final Table inner;
	private Column[] columns;
	private Object[] current;
	private int position = -1;
	private boolean closed;

	public ResultWrapper(Table inner) {
		this.inner = inner;
	}

	/** The columns of the result: those of the inner result unless a layer changes them. */
	protected Column[] columns(Column[] innerColumns) {
		return innerColumns;
	}

	/** The row for an inner row (in the inner columns' order), or null to drop it. */
	protected Object[] map(Object[] row) throws Exception {
		return row;
	}

	@Override
	public Column[] getColumns() {
		// The columns are worked out once and cached. A copy is returned, so callers can't change
		// the cache.
		if (columns == null) {
			columns = columns(inner.getColumns());
		}
		return columns.clone();
	}

	@Override
	public int getColumnCount() {
		return getColumns().length;
	}

	@Override
	public void addRow(Object[] row) {
		throw new IllegalStateException("Rows can't be added to a result over another result.");
	}

	@Override
	public boolean next() throws Exception {
		// Rows that map returns null for are skipped, and once the wrapper is closed no more rows
		// are read.
		while (!closed && inner.next()) {
			Object[] row = new Object[inner.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = inner.getValue(i);
			}
			Object[] mapped = map(row);
			if (mapped != null) {
				current = mapped;
				// The position counts only the rows kept, and the first is 0.
				position++;
				return true;
			}
		}
		// At the end there is no current row, so getValue fails.
		current = null;
		return false;
	}

	@Override
	public boolean hasRows() throws Exception {
		// Before the first next, this reads the first row and moves onto it.
		return current != null || position < 0 && next();
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public Object getValue(int column) throws Exception {
		if (current == null) {
			throw new RowNotFoundException("There is no current row.");
		}
		return current[column];
	}

	/** All the rows of the result, mapped (the cursor is not moved). */
	@Override
	public List<Object[]> getRows() {
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : inner.getRows()) {
			try {
				// Each row is cloned, so map can change it without touching the inner rows. map
				// still runs again on every row, so a layer that keeps state (such as a maximum
				// time) sees each row once more.
				Object[] mapped = map(row.clone());
				if (mapped != null) {
					out.add(mapped);
				}
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}
		return out;
	}

	@Override
	public int getRowCount() {
		// Every call maps all of the inner rows again.
		return getRows().size();
	}

	@Override
	public int findColumn(String name, String table) {
		Column[] cols = getColumns();
		for (int i = 0; i < cols.length; i++) {
			if (cols[i].matches(name, table)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void moveTo(int row) throws Exception {
		throw ErrorFactory.create("QueryException", "The result is read forward only.");
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() throws Exception {
		// The wrapper is marked closed before the inner close, so it reads no more rows even when
		// that close fails.
		closed = true;
		inner.close();
	}
}
