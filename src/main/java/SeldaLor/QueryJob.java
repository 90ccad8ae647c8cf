package SeldaLor;

/**
 * A part of a session query: the name its problems are reported under and the columns it returns.
 */
public class QueryJob {
	private final String name;
	private final Column[] columns;

	public QueryJob(String name, Column[] columns) {
		this.name = name;
		// The array is stored as passed, so later changes by the caller show through getColumns.
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public Column[] getColumns() {
		return columns;
	}
}
