/*
 * Evaluates the logical negation of one operand; copies and visitor walks also reach that operand.
 */
package SeldaLor;

/**
 * NOT operand.
 */
public class NotExpression extends UnaryExpression {
	private TranslatedExpression operand;

	public NotExpression(TranslatedExpression operand) {
		this.operand = operand;
	}

	public TranslatedExpression getOperand() {
		return operand;
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		TypedValue v = operand.evaluate();
		// A null value passes through unchanged, so NOT of NULL stays NULL instead of becoming
		// true.
		return v.isNull() ? v : ComparisonExpression.bool(!v.getBoolean(false));
	}

	@Override
	protected void copyChildren() {
		operand = copy(operand);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		operand.accept(v);
	}
}
