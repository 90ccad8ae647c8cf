package SeldaLor;

/**
 * Helpers of the function rewriters.
 */
public abstract class FunctionTranslator {

	/** True for a call of the named function (ignoring case). */
	protected boolean supports(String functionName, Expression expression) {
		// A non-function expression never counts, even when its name matches.
		return expression instanceof FunctionExpression && functionName.equalsIgnoreCase(expression.getName());
	}

	/** A call of another function with the arguments, keeping the original call's alias. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected TranslatedExpression buildFunction(String functionName, CacheMap arguments, FunctionExpression original) {
		ExpressionList<TranslatedExpression> args = new ExpressionList<>();
		// The arguments are put into a new list, so later changes to the given map do not reach
		// the call.
		args.addAll(arguments);
		FunctionExpression f = new FunctionExpression(functionName, args);
		f.setAlias(original.getAlias());
		return f;
	}
}
