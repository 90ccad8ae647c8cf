package SeldaLor;

/**
 * An ExpressionVisitor under the names the name-rewriting passes use: accepts picks a node,
 * transform gives its replacement.
 */
public interface ExpressionTransform extends ExpressionVisitor {
	boolean accepts(TranslatedExpression previous, TranslatedExpression parent);

	TranslatedExpression transform(TranslatedExpression previous, TranslatedExpression parent);

	/**
	 * These map the visitor hooks onto accepts and transform, passing root as the parent.
	 */
	@Override
	default boolean shouldReplace(TranslatedExpression data, TranslatedExpression root) {
		return accepts(data, root);
	}

	@Override
	default TranslatedExpression replace(TranslatedExpression data, TranslatedExpression root) {
		return transform(data, root);
	}
}
