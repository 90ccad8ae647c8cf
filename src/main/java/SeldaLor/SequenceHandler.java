/*
 * Turns any Collection into the text of its items, joined by commas in iteration order; an empty
 * collection gives "".
 */
package SeldaLor;

/**
 * Collections become their items as comma-separated text.
 */
public class SequenceHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof java.util.Collection;
	}

	@Override
	public Object handle(Object value) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object o : (java.util.Collection<?>) value) {
			// A comma goes in only when something has already been written.
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(ValueConverter.toText(o, ""));
		}
		return sb.toString();
	}
}
