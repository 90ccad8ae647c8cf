package SeldaLor;

import java.util.List;

/**
 * A node of an evaluator tree: it is evaluated in a context, walked by a visitor, and its
 * children can be replaced.
 */
public interface ExprNode {
	String getName();

	ExprType getType();

	/** Evaluates the node through its own evaluation step, naming the node when that fails. */
	EvalResult evaluateWith(EvalContext context) throws Exception;

	/** Evaluates the node afresh. */
	EvalResult evaluate(EvalContext context) throws Exception;

	boolean isConstant();

	void visit(ExprVisitor visitor) throws Exception;

	/** The child nodes, or null for a node without any. */
	List<ExprNode> getChildren();

	/**
	 * Puts replacement in the place child held among this node's children.
	 */
	void replaceChild(ExprNode child, ExprNode replacement);
}
