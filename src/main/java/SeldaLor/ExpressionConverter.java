package SeldaLor;

/**
 * Turns a translated expression into a formula node tree for evaluation on the client.
 */
public interface ExpressionConverter {
	/**
	 * Converts expr together with its children into one formula tree.
	 */
	FormulaNode convert(TranslatedExpression expr) throws Exception;
}
