/*
 * Lets the type handlers turn any TypedValue into its plain value through ValueConverter.
 */
package SeldaLor;

/**
 * Typed literal values become plain values.
 */
public class ValueHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof TypedValue;
	}

	@Override
	public Object handle(Object value) throws Exception {
		return ValueConverter.fromTyped((TypedValue) value);
	}
}
