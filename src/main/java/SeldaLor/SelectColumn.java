package SeldaLor;

/**
 * An item of a select list as the filter analysis sees it.
 */
public class SelectColumn {
	private final Expression expression;

	public SelectColumn(Expression expression) {
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}
}
