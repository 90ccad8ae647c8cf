/*
 * Holds two sub-expressions side by side. copyChildren replaces each with its copy, and
 * acceptChildren passes the visitor to left first and then to right.
 */
package SeldaLor;

/**
 * Two expressions that belong together, such as the bounds of BETWEEN.
 */
public class PairExpression extends TranslatedExpression {
	private TranslatedExpression left;
	private TranslatedExpression right;

	public PairExpression(TranslatedExpression left, TranslatedExpression right) {
		this.left = left;
		this.right = right;
	}

	public TranslatedExpression getLeft() {
		return left;
	}

	public TranslatedExpression getRight() {
		return right;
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
