/*
 * Rewrites TIMESTAMP calls into a CAST to 'timestamp'. isSupported accepts only a
 * FunctionExpression named TIMESTAMP, in any letter case, with one or two arguments. translate
 * returns any other expression unchanged. Otherwise it builds a CAST call that keeps the original
 * alias and ends with the 'timestamp' literal.
 */
package SeldaLor;

final class TimestampCastRewriter implements FunctionSupport {
    private static final String FUNCTION_NAME = "TIMESTAMP";
    private static final TypedLiteral SPACE_SEPARATOR = new TypedLiteral(new LiteralValue(DataType.STRING, " "));
    private static final TypedLiteral TIMESTAMP_SUFFIX = new TypedLiteral(new LiteralValue(DataType.STRING, "timestamp"));

    @Override
    public TranslatedExpression translate(Expression expression) throws Exception {
        // The name test runs before the cast, so expressions with other names pass through
        // untouched.
        if (!PlatformUtil.equalsIgnoreCase("TIMESTAMP", expression.getName())) {
            return expression;
        }
        FunctionExpression functionCall = (FunctionExpression) expression;
        CacheMap arguments = new CacheMap<>();
        if (functionCall.getArguments().size() == 2) {
            // TIMESTAMP(date, time) becomes CAST(CONCAT(date, ' ', time), 'timestamp')
            CacheMap concatArgs = new CacheMap<>();
            concatArgs.add(functionCall.getArguments().get(0));
            concatArgs.add(SPACE_SEPARATOR);
            concatArgs.add(functionCall.getArguments().get(1));
            arguments.add(new FunctionExpression("CONCAT", concatArgs));
        } else {
            // Any argument count other than two is copied through as is, so TIMESTAMP(x) becomes
            // CAST(x, 'timestamp').
            arguments.addAll(functionCall.getArguments());
        }
        arguments.add(TIMESTAMP_SUFFIX);
        return new FunctionExpression("CAST", functionCall.getAlias(), arguments);
    }

    @Override
    public boolean isSupported(Expression expression) {
        if (!(expression instanceof FunctionExpression)) {
            return false;
        } else {
            FunctionExpression functionCall = (FunctionExpression) expression;
            return PlatformUtil.equalsIgnoreCase("TIMESTAMP", functionCall.getName())
                    && (1 == functionCall.getArguments().size() || 2 == functionCall.getArguments().size());
        }
    }
}
