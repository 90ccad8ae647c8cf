package SeldaLor;

/**
 * An INSERT as the query item reads it: for INSERT ... SELECT, the SELECT that gives its rows
 * (null for VALUES rows).
 */
public interface InsertElement {
	/**
	 * Callers must expect null, as VALUES rows come with no SELECT.
	 */
	QueryStatement getSelect();
}
