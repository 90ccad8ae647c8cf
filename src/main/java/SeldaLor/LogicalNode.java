/*
 * Formula tree node for AND or OR over two child nodes, labelled with the operator's enum name.
 */
package SeldaLor;

/**
 * left AND/OR right.
 */
public class LogicalNode extends FormulaNode {
	private final LogicalOperator operator;

	public LogicalNode(FormulaNode left, LogicalOperator operator, FormulaNode right) {
		super(String.valueOf(operator), left, right);
		this.operator = operator;
	}

	public LogicalOperator getOperator() {
		return operator;
	}
}
