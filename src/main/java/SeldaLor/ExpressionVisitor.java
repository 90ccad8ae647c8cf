package SeldaLor;

/**
 * Decides, node by node, what ExpressionTransformer replaces in an expression tree.
 */
public interface ExpressionVisitor {
	/**
	 * Called for each node with the tree's root; true makes replace supply the node.
	 */
	boolean shouldReplace(TranslatedExpression data, TranslatedExpression root);

	TranslatedExpression replace(TranslatedExpression data, TranslatedExpression root);
}
