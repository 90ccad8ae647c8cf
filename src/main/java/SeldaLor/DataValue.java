package SeldaLor;

/**
 * TypedValue under the name the expression nodes return from getDataValue.
 */
public class DataValue extends LiteralValue {
	public DataValue(DataType type, String text) {
		super(type, text);
	}

	public static DataValue of(TypedValue v) {
		if (v == null) {
			return new DataValue(DataType.NULL, null);
		}
		// A DataValue is returned as it is; other values are rebuilt from their type and text.
		return v instanceof DataValue ? (DataValue) v : new DataValue(v.getType(), v.asString(null));
	}
}
