package SeldaLor;

/**
 * An expression with a fixed value.
 */
public interface ConstantExpression {
	/**
	 * The fixed value of the expression.
	 */
	LiteralValue getValue();
}
