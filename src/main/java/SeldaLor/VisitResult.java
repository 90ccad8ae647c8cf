package SeldaLor;

/**
 * What a node decides when a processor visits it.
 */
public enum VisitResult {
	/**
	 * Only these two outcomes exist.
	 */
	ACCEPT, REJECT
}
