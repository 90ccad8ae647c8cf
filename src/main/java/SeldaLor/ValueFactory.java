/*
 * Builds a new DataValue of type NULL holding null on each call.
 */
package SeldaLor;

/**
 * Creates common values.
 */
public final class ValueFactory {
	private ValueFactory() {
	}

	public static TypedValue nullValue() {
		return new DataValue(DataType.NULL, null);
	}
}
