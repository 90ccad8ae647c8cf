package SeldaLor;

/**
 * What a statement's query is: a CACHE statement, a SELECT, or text that is not parsed.
 */
public enum QueryType {
	/**
	 * A statement has exactly one of these kinds; code that branches on the kind must handle all
	 * three.
	 */
	CACHE, SELECT, UNPARSED
}
