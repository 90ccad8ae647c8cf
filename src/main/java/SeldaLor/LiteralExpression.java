package SeldaLor;

/**
 * A literal of a type and its text (the same node as TypedLiteral).
 */
public class LiteralExpression extends TypedLiteral {
	/**
	 * Passes the type and text unchanged to TypedLiteral.
	 */
	public LiteralExpression(DataType type, String text) {
		super(type, text);
	}
}
