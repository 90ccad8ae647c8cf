/*
 * Wraps one translated expression as a boolean clause; evaluating, copying and visiting the
 * predicate all delegate to that single condition.
 */
package SeldaLor;

/**
 * A condition clause (HAVING, a join's ON) holding its boolean expression.
 */
public class Predicate extends BooleanExpression {
	private TranslatedExpression condition;

	public Predicate(TranslatedExpression condition) {
		this.condition = condition;
	}

	public TranslatedExpression getCondition() {
		return condition;
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		// The condition's value is returned unchanged, and any InfoException it throws passes
		// through.
		return condition.evaluate();
	}

	@Override
	protected void copyChildren() {
		condition = copy(condition);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		condition.accept(v);
	}
}
