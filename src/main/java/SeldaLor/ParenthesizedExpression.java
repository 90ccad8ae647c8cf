/*
 * Wraps one inner expression: evaluate returns the inner value unchanged, copyChildren swaps in a
 * copy of it, and acceptChildren sends the visitor to it.
 */
package SeldaLor;

/**
 * An expression written in parentheses.
 */
public class ParenthesizedExpression extends BooleanExpression {
	private TranslatedExpression inner;

	public ParenthesizedExpression(TranslatedExpression inner) {
		this.inner = inner;
	}

	public TranslatedExpression getInner() {
		return inner;
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		return inner.evaluate();
	}

	@Override
	protected void copyChildren() {
		inner = copy(inner);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		inner.accept(v);
	}
}
