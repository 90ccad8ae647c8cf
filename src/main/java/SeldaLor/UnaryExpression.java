package SeldaLor;

/**
 * An operator applied to one operand.
 */
public abstract class UnaryExpression extends BooleanExpression {
	/**
	 * The single operand that the operator applies to.
	 */
	public abstract TranslatedExpression getOperand();
}
