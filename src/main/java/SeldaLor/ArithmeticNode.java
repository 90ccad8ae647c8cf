package SeldaLor;

/**
 * left op right with op one of + - * / % ||.
 */
public class ArithmeticNode extends FormulaNode {
	public ArithmeticNode(FormulaNode left, String operator, FormulaNode right) {
		// FormulaNode takes the operator first, then both operands.
		super(operator, left, right);
	}
}
