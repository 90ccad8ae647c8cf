package SeldaLor;

/**
 * Rewrites calls of one SQL function into calls the engine evaluates (e.g. CHARACTER_LENGTH into
 * CHAR_LENGTH, TIMESTAMP(d, t) into a CAST).
 */
public interface FunctionSupport {
	/**
	 * Gives the call the engine evaluates in place of the expression.
	 */
	TranslatedExpression translate(Expression expression) throws Exception;

	/**
	 * True when translate can rewrite this expression.
	 */
	boolean isSupported(Expression expression);

	/** Whether the function is supported where the given context parses it; by default regardless of the context. */
	default boolean isSupported(Options context, Expression expression) {
		return isSupported(expression);
	}
}
