package SeldaLor;

/**
 * A variable read by its name.
 */
public class VariableNode extends FormulaNode {
	/**
	 * The name goes to FormulaNode unchanged.
	 */
	public VariableNode(String name) {
		super(name);
	}
}
