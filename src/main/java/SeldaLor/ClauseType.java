package SeldaLor;

/**
 * The clauses of a query, and how far a plan pushes a query down to its source: NONE (only the
 * tables are read), CRITERIA (the WHERE the source takes), Join, Grouping, HAVING, ALL.
 */
public enum ClauseType {
	/**
	 * Join and Grouping are written in mixed case; name() and valueOf use them exactly so.
	 */
	NONE, CRITERIA, Join, Grouping, HAVING, ALL
}
