package SeldaLor;

/**
 * A function call as seen by the code that resolves functions.
 */
public interface FunctionInfo {
	String getName();

	/**
	 * The arguments of the call, each as a translated expression.
	 */
	ExpressionList<TranslatedExpression> getArguments();
}
