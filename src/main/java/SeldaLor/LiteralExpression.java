package SeldaLor;

/**
 * A literal of a type and its text (the same node as DateValue2).
 */
public class LiteralExpression extends DateValue2 {
	public LiteralExpression(DataType type, String text) {
		super(type, text);
	}
}
