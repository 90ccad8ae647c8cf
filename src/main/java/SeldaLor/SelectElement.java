package SeldaLor;

/**
 * A SELECT node: what the engine reads rows with.
 */
public interface SelectElement {
	ExpressionList<Expression> getSelectList();

	CacheMap<QualifiedName> getTables();

	TranslatedExpression getCriteria();
}
