package SeldaLor;

/**
 * TypedValue under the name the expression nodes return from getValue.
 */
public class LiteralValue extends TypedValue {
	/**
	 * Passes the type and text unchanged to TypedValue.
	 */
	public LiteralValue(DataType type, String text) {
		super(type, text);
	}
}
