/*
 * A TypeHandler that turns any enum constant into its declared name(), whatever its toString()
 * returns.
 */
package SeldaLor;

/**
 * Enum constants become their names.
 */
public class EnumHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof Enum;
	}

	@Override
	public Object handle(Object value) throws Exception {
		return ((Enum<?>) value).name();
	}
}
