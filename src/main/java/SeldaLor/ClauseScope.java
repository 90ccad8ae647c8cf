package SeldaLor;

/**
 * The clause of a select a column is resolved in.
 */
public enum ClauseScope {
	/**
	 * Listed in the order the clauses stand in a select statement.
	 */
	COLUMNS, CRITERIA, GROUPBY, HAVING, ORDERBY
}
