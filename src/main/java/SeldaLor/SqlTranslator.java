package SeldaLor;

/**
 * The expression side of the tree as a Visitor sees it; every TranslatedExpression is one.
 */
public interface SqlTranslator {
	/**
	 * The expression's value with its type. A failure comes as an InfoException.
	 */
	TypedValue evaluate() throws InfoException;
}
