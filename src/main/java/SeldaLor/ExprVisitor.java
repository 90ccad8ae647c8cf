package SeldaLor;

/**
 * Receives the leaf nodes of an evaluator tree as a node walks it.
 */
public interface ExprVisitor {
	/**
	 * Called once for each node handed over during a walk.
	 */
	void visit(ExprNode node) throws Exception;
}
