package SeldaLor;

/**
 * DataType under the name the MySQL parser plugin uses for literal kinds.
 */
public final class ValueType {
	/**
	 * The same constants as DataType, so a value compares equal under either name.
	 */
	public static final DataType NULL = DataType.NULL;
	public static final DataType STRING = DataType.STRING;
	public static final DataType NUMBER = DataType.NUMBER;
	public static final DataType BOOLEAN = DataType.BOOLEAN;
	public static final DataType DATETIME = DataType.DATETIME;

	private ValueType() {
	}
}
