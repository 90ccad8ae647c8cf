package SeldaLor;

/**
 * A clause a data source can take only in part.
 */
public enum PartialClause {
	/**
	 * Only these two clauses can be taken in part; no others exist.
	 */
	WHERE, GROUP_BY
}
