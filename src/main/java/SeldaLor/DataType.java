package SeldaLor;

/**
 * Kinds of values a literal or an evaluated expression can hold.
 */
public enum DataType {
	/**
	 * NULL is the type of an absent value, as DataValue.of gives for null.
	 */
	NULL, STRING, NUMBER, BOOLEAN, DATETIME, DATE, TIME, BINARY;
}
