/*
 * Evaluates AND and OR of two translated expressions under three-valued logic. Both sides are
 * always evaluated before anything is decided, and copying and visiting handle the left side
 * before the right.
 */
package SeldaLor;

/**
 * left AND right, left OR right.
 */
public class LogicalExpression extends BooleanExpression {
	/**
	 * Not final because copyChildren replaces it, as it does right.
	 */
	private TranslatedExpression left;
	private final LogicalOperator operator;
	private TranslatedExpression right;

	public LogicalExpression(TranslatedExpression left, LogicalOperator operator, TranslatedExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public TranslatedExpression getLeft() {
		return left;
	}

	public TranslatedExpression getRight() {
		return right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	/** Three-valued logic: NULL where the result depends on an unknown side. */
	@Override
	public TypedValue evaluate() throws InfoException {
		TypedValue l = left.evaluate();
		TypedValue r = right.evaluate();
		boolean and = operator == LogicalOperator.And;
		// A known side that is false for AND, or true for OR, decides the result alone.
		if (!l.isNull() && l.getBoolean(false) != and) {
			return ComparisonExpression.bool(!and);
		}
		if (!r.isNull() && r.getBoolean(false) != and) {
			return ComparisonExpression.bool(!and);
		}
		// Past those checks an unknown side leaves the result unknown, e.g. NULL OR false gives
		// NULL, while NULL AND false already gave false above.
		if (l.isNull() || r.isNull()) {
			return new DataValue(DataType.NULL, null);
		}
		return ComparisonExpression.bool(and);
	}

	@Override
	protected void copyChildren() {
		left = copy(left);
		right = copy(right);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		left.accept(v);
		right.accept(v);
	}
}
