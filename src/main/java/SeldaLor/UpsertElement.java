package SeldaLor;

/**
 * An UPSERT as the query item reads it: for UPSERT ... SELECT, the SELECT that gives its rows
 * (null for VALUES rows).
 */
public interface UpsertElement {
	/**
	 * Callers must check for null, which means the rows come from VALUES.
	 */
	QueryStatement getSelect();
}
