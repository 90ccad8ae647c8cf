package SeldaLor;

/**
 * An UPDATE as the query item reads it: the SELECT that gives its rows when it takes them from
 * one (null when its SET gives the values).
 */
public interface UpdateElement {
	/**
	 * Callers must handle null; UpdateStatement always returns it.
	 */
	QueryStatement getSelect();
}
