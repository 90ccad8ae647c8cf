/*
 * Rewrites a two-argument CAST whose literal type text carries a size, such as 'DECIMAL(5, 2)',
 * into separate type-name, precision and optional scale arguments. Any other call is returned
 * unchanged.
 */
package SeldaLor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives CAST its arguments one by one: CAST(x AS DECIMAL(5, 2)), which the parser writes as
 * CAST(x, 'DECIMAL(5, 2)'), becomes CAST(x, 'DECIMAL', 5, 2), the form CastFunction reads.
 */
class CastTypeRewriter extends FunctionTranslator implements FunctionSupport {
	/**
	 * Group 1 is the type name, trimmed of spaces; group 2 is the first number and group 3 the
	 * optional second. For example, 'VARCHAR(20)' gives VARCHAR and 20.
	 */
	private static final Pattern SIZED = Pattern.compile("\\s*([A-Za-z_ ]+?)\\s*\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)\\s*");

	@Override
	public TranslatedExpression translate(Expression expression) throws Exception {
		FunctionExpression call = (FunctionExpression) expression;
		CacheMap<TranslatedExpression> args = call.getArguments();
		// Only literal type text can be matched here; any other form passes through as it is.
		if (args.size() != 2 || !args.get(1).isLiteral()) {
			return expression;
		}
		Matcher m = SIZED.matcher(args.get(1).getConstant().asString(""));
		if (!m.matches()) {
			return expression;
		}
		CacheMap<TranslatedExpression> split = new CacheMap<>();
		split.add(args.get(0));
		split.add(new TypedLiteral(DataType.STRING, m.group(1)));
		split.add(new TypedLiteral(DataType.NUMBER, m.group(2)));
		// Without a scale, three arguments are built, such as CAST(x, 'CHAR', 10).
		if (m.group(3) != null) {
			split.add(new TypedLiteral(DataType.NUMBER, m.group(3)));
		}
		return buildFunction(CastFunction.FUNCTION_NAME, split, call);
	}

	@Override
	public boolean isSupported(Expression expression) {
		return supports(CastFunction.FUNCTION_NAME, expression);
	}
}
