/*
 * Formula node for a CASE call. It keeps the node's name from the call, the optional operand, the
 * WHEN clauses in order, and the alternative clause.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE [operand] WHEN ... THEN ... [ELSE ...] END.
 */
public class CaseNode extends FormulaNode {
	private final FormulaNode operand;
	private final List<WhenClause> whens = new ArrayList<>();
	private final WhenClause alternative;

	public CaseNode(FunctionExpression expression, FormulaNode operand, List<?> whens, WhenClause alternative) {
		super(expression.getName());
		this.operand = operand;
		// Each element is cast to WhenClause, so a list holding any other type fails the
		// constructor.
		for (Object w : whens) {
			this.whens.add((WhenClause) w);
		}
		this.alternative = alternative;
	}

	public FormulaNode getOperand() {
		return operand;
	}

	public List<WhenClause> getWhens() {
		return whens;
	}

	public WhenClause getAlternative() {
		return alternative;
	}
}
