/*
 * Claims values that are translated expressions and returns each one's evaluated result after
 * conversion by ValueConverter.fromTyped.
 */
package SeldaLor;

/**
 * Expressions become their constant value.
 */
public class ExprHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof TranslatedExpression;
	}

	@Override
	public Object handle(Object value) throws Exception {
		return ValueConverter.fromTyped(((TranslatedExpression) value).evaluate());
	}
}
