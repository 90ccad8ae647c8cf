package SeldaLor;

/**
 * Arithmetic of two SQL expressions with a BinaryOperator, e.g. INSTR(a, b) - 1.
 */
public class ArithmeticExpression extends OperatorExpression {
	public ArithmeticExpression(BinaryOperator operator, TranslatedExpression left, TranslatedExpression right) {
		// Only the operator's symbol is kept between the two operands.
		super(left, operator.getSymbol(), right);
	}
}
