/*
 * Holds one parsed ORDER BY item, an expression and a descending flag fixed at construction;
 * SortKey turns them into its column text and direction.
 */
package SeldaLor;

/**
 * One ORDER BY item: an expression and its direction.
 */
public class SortItem implements Cloneable {
	private final TranslatedExpression expression;
	private final boolean descending;

	public SortItem(TranslatedExpression expression, boolean descending) {
		this.expression = expression;
		this.descending = descending;
	}

	public TranslatedExpression getExpression() {
		return expression;
	}

	public boolean isDescending() {
		return descending;
	}

	/**
	 * Builds a new item around the expression's own clone, keeping the same flag.
	 */
	@Override
	public Object clone() {
		return new SortItem((TranslatedExpression) expression.clone(), descending);
	}
}
