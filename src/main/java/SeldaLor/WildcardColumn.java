package SeldaLor;

/**
 * A column item that stands for all columns of a table (the star of a select list); AllColumns is
 * the one the parser builds.
 */
public class WildcardColumn extends Expression {
	/**
	 * Both names pass to Expression unchanged.
	 */
	public WildcardColumn(String name, String qualifiedName) {
		super(name, qualifiedName);
	}
}
