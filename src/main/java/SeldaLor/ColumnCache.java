package SeldaLor;

/**
 * The columns of a source table, looked up by name without regard to case.
 */
public interface ColumnCache {
	/** The column of that name, or null. */
	Column getColumn(String name);
}
