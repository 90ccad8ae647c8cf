/*
 * Turns any array except byte[], primitive arrays included, into comma-separated text, reading
 * items through reflection and converting each with ValueConverter.toText; an empty array gives an
 * empty string.
 */
package SeldaLor;

/**
 * Arrays other than byte arrays become their items as comma-separated text.
 */
public class ArrayHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value != null && value.getClass().isArray() && !(value instanceof byte[]);
	}

	@Override
	public Object handle(Object value) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(ValueConverter.toText(java.lang.reflect.Array.get(value, i), ""));
		}
		return sb.toString();
	}
}
