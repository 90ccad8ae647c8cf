package SeldaLor;

/**
 * DateValue2 under the name the MySQL parser plugin uses.
 */
public class Literal extends DateValue2 {
	public Literal(DataType type, String text) {
		super(type, text);
	}
}
