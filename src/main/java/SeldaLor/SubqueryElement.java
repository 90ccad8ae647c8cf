package SeldaLor;

/**
 * A SELECT that reads from a sub-select rather than from a table; the CACHE statement refuses
 * such a body.
 */
public interface SubqueryElement {
	/**
	 * SubqueryReference returns null when it has no FROM item.
	 */
	QueryStatement getSubquery();
}
