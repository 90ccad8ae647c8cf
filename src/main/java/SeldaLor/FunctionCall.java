package SeldaLor;

/**
 * FunctionExpression under the name the MySQL parser plugin uses.
 */
public class FunctionCall extends FunctionExpression {
	/**
	 * Adds nothing to FunctionExpression; both constructors pass straight through.
	 */
	public FunctionCall(String name, ExpressionList arguments) {
		super(name, arguments);
	}

	public FunctionCall(String name, String qualifiedName, ExpressionList arguments) {
		super(name, qualifiedName, arguments);
	}
}
