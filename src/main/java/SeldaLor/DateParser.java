package SeldaLor;

/**
 * Reads date text with a given format.
 */
public final class DateParser {
	private DateParser() {
	}

	/** The whole text read with the pattern (SimpleDateFormat letters; fff and zzz as in Calendar). */
	public static Calendar parse(String text, String pattern) throws InfoException {
		return Calendar.parse(text, pattern);
	}
}
