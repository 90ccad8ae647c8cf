/*
 * Wraps another table and caps it at limit rows, both for row-by-row reading through next and for
 * the whole row list from getRows.
 */
package SeldaLor;

import java.util.List;

/**
 * At most the first limit rows of a result.
 */
public class LimitTable extends ResultWrapper {
	private final int limit;
	private int read;

	public LimitTable(Table inner, int limit) {
		super(inner);
		this.limit = limit;
	}

	@Override
	public boolean next() throws Exception {
		// With a limit of 0, next returns false at once, without reading the inner table.
		if (read >= limit) {
			return false;
		}
		boolean more = super.next();
		if (more) {
			read++;
		}
		return more;
	}

	@Override
	public List<Object[]> getRows() {
		List<Object[]> rows = super.getRows();
		return rows.size() > limit ? rows.subList(0, limit) : rows;
	}
}
