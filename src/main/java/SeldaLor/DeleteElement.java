package SeldaLor;

/**
 * A DELETE as the CACHE statement reads it: its body asks the source for the rows that were
 * deleted, and the cache drops (or flags) them.
 */
public interface DeleteElement {
	/**
	 * The table whose rows the cache drops or flags.
	 */
	QualifiedName getTable();

	TranslatedExpression getCriteria();

	/** The SELECT that names the rows to delete, or null when the WHERE names them. */
	QueryStatement getSelect();
}
