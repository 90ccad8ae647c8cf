package SeldaLor;

/**
 * A subquery evaluated as a value.
 */
public class SubqueryNode extends FormulaNode {
	private final SubqueryExpression subquery;

	public SubqueryNode(SubqueryExpression subquery) {
		super("SUBQUERY");
		this.subquery = subquery;
	}

	/**
	 * Returns the expression as given to the constructor.
	 */
	public SubqueryExpression getSubquery() {
		return subquery;
	}
}
