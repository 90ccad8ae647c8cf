package SeldaLor;

/**
 * left operator right, as in a comparison.
 */
public abstract class PredicateExpression extends BooleanExpression {
	/**
	 * Subclasses supply left, operator and right; this class holds no state.
	 */
	public abstract TranslatedExpression getLeft();

	public abstract PredicateOperator getOperator();

	public abstract TranslatedExpression getRight();
}
