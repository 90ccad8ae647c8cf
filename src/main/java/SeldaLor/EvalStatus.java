package SeldaLor;

/**
 * How much of a query its data source can run: all of it, part of it (the rest runs on the
 * client), or nothing beyond reading its tables.
 */
public enum EvalStatus {
	/**
	 * Partial leaves the rest of the query to the client.
	 */
	Complete, Partial, None
}
