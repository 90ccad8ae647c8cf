package SeldaLor;

/**
 * Reads date text with a given format.
 */
public final class DateParser {
	private DateParser() {
	}

	/** The whole text read with the pattern (SimpleDateFormat letters; fff and zzz as in Calendar). */
	public static Calendar parse(String text, String pattern) throws InfoException {
		Calendar c = Calendar.parse(text, pattern);
		// Quoted literal text is removed first, so a letter inside quotes such as 'at' does not
		// count as a field.
		String letters = pattern == null ? "" : pattern.replaceAll("'[^']*'", "");
		boolean time = letters.matches(".*[HhmsSfaK].*");
		boolean date = letters.matches(".*[yMdDEu].*");
		// Kind 1 means only date fields, 2 means only time fields, and 0 means both or neither.
		c.setKind(date && !time ? 1 : time && !date ? 2 : 0);
		return c;
	}
}
