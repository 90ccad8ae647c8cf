package SeldaLor;

/**
 * A unary operation on one operand.
 */
public class UnaryNode extends FormulaNode {
	public UnaryNode(FormulaNode operand) {
		// The operator is always NOT, and this constructor offers no other.
		super("NOT", operand);
	}
}
