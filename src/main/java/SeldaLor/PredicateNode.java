package SeldaLor;

import java.util.List;

/**
 * A comparison: the left side first, then the right side or the items of an IN list in order.
 */
public class PredicateNode extends FormulaNode {
	private final PredicateOperator operator;

	public PredicateNode(FormulaNode left, PredicateOperator operator, FormulaNode right) {
		// The operator's string form names the node, and left is the first child.
		super(String.valueOf(operator), left, right);
		this.operator = operator;
	}

	public PredicateNode(FormulaNode left, PredicateOperator operator, List<?> values) {
		super(String.valueOf(operator), left);
		this.operator = operator;
		// Each value must be a FormulaNode or this throws ClassCastException; list order becomes
		// child order after left.
		for (Object v : values) {
			getChildren().add((FormulaNode) v);
		}
	}

	public PredicateOperator getOperator() {
		return operator;
	}
}
