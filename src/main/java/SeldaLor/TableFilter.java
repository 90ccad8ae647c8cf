package SeldaLor;

/**
 * Which FROM sources a table collection keeps: tables always, sub-selects when asked for.
 */
public class TableFilter {
	private final boolean queries;

	public TableFilter(boolean queries) {
		this.queries = queries;
	}

	public boolean accepts(TableSource source) {
		// && binds tighter than ||, so tables and nested sources always pass and sub-selects pass
		// only when queries is true.
		return source.isTable() || source.isQuery() && queries || source.isNested();
	}
}
