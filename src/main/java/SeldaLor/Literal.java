package SeldaLor;

/**
 * TypedLiteral under the name the MySQL parser plugin uses.
 */
public class Literal extends TypedLiteral {
	/**
	 * Passes the type and text unchanged to TypedLiteral.
	 */
	public Literal(DataType type, String text) {
		super(type, text);
	}
}
