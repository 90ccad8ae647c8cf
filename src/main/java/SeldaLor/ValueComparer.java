package SeldaLor;

/**
 * Compares values as the engine does: numbers by value, dates as dates, text ignoring case;
 * two nulls are equal.
 */
public class ValueComparer {
	public boolean areEqual(Object a, Object b) {
		// A null equals only another null.
		if (a == null || b == null) {
			return a == b;
		}
		try {
			return ValueConverter.compare(a, b) == 0;
		} catch (InfoException e) {
			// When compare cannot convert, e.g. a date against text that is not a date, fall back
			// to plain equals.
			return a.equals(b);
		}
	}
}
