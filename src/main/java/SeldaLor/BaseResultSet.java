package SeldaLor;

/**
 * A result read row by row: the cursor moves with next or moveTo, and the current row's values
 * are read by column (from 0).
 */
public abstract class BaseResultSet {

	/** The index of the column of that name (ignoring case), or -1. */
	public abstract int findColumn(String columnName);

	/**
	 * Moves the cursor to the following row; false when there is none.
	 */
	public abstract boolean next();

	/** The number of rows of the result. */
	public abstract int getRowCount();

	public abstract String[] getColumnNames();

	/** The current row's number. */
	public abstract int getRow() throws InfoException;

	/** Frees what the result holds. */
	public abstract void dispose() throws InfoException;

	/** Moves to a row (from 0); false when there is no such row. */
	public abstract boolean moveTo(int row) throws InfoException;

	/** The current row's value as text, or null when there is no row. */
	public abstract String getString(int column) throws InfoException;

	/** Copies bytes of a binary value into buf; the number copied. */
	public abstract int getBytes(int row, byte[] buf, int offset, int len) throws InfoException;

	/** The current row's values by column name (null values left out), as the result writers take a row. */
	public ParamSet getRowSet() throws InfoException {
		ParamSet row = new ParamSet("row");
		String[] names = getColumnNames();
		// Values are read by position, so names[i] must be the name of column i.
		for (int i = 0; i < names.length; i++) {
			String v = getString(i);
			// A null value gets no entry at all, rather than an entry holding null.
			if (v != null) {
				row.setValue(names[i], v);
			}
		}
		return row;
	}
}
