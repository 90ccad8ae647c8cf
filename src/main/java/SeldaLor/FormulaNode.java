package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a formula tree built by FormulaConverter: its name and its child nodes in order.
 */
public abstract class FormulaNode {
	private final String name;
	private final List<FormulaNode> children = new ArrayList<>();

	protected FormulaNode(String name, FormulaNode... children) {
		this.name = name;
		for (FormulaNode c : children) {
			this.children.add(c);
		}
	}

	protected FormulaNode(String name, List<?> children) {
		this.name = name;
		for (Object c : children) {
			// Each element must be a FormulaNode; any other element fails the cast with a
			// ClassCastException while the node is being built.
			this.children.add((FormulaNode) c);
		}
	}

	public String getName() {
		return name;
	}

	public List<FormulaNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		// A leaf prints as its name alone; otherwise the name is followed by the children's list
		// form, e.g. f[a, b].
		return children.isEmpty() ? name : name + children;
	}
}
