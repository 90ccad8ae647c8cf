package SeldaLor;

/**
 * A literal value as an item of a select or SET list.
 */
public class DateWrapper extends ExpressionEntry {
	public DateWrapper(TypedLiteral value) {
		super(value, null);
	}
}
