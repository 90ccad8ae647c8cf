package SeldaLor;

/**
 * How values are written as SQL literals: dates, times and timestamps with their patterns in
 * quotes, numbers with an optional String.format pattern, booleans as TRUE/FALSE, and text
 * quoted with doubled single quotes.
 */
public class FormatProvider {
	private final String datePattern;
	private final String timePattern;
	private final String dateTimePattern;
	private final String numberPattern;

	public FormatProvider(String datePattern, String timePattern, String dateTimePattern, String numberPattern) {
		this.datePattern = datePattern;
		this.timePattern = timePattern;
		this.dateTimePattern = dateTimePattern;
		this.numberPattern = numberPattern;
	}

	/** ISO patterns, numbers as written. */
	public FormatProvider() {
		this("yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss", null);
	}

	public String format(TypedValue value) {
		if (value == null || value.isNull()) {
			// NULL is written unquoted, whatever the type.
			return "NULL";
		}
		String pattern = patternOf(value.getType());
		if (pattern != null) {
			try {
				// Date-like values are parsed again from their text and written with the pattern
				// inside single quotes. Text that does not parse falls back to the value's own
				// formatting.
				Calendar c = Calendar.parseDate(value.asString(""), false, false);
				return "'" + c.format(pattern) + "'";
			} catch (InfoException e) {
				return value.format(null);
			}
		}
		// The number pattern applies to NUMBER only; when it is null, numbers are written as they
		// are.
		return value.format(value.getType() == DataType.NUMBER ? numberPattern : null);
	}

	private String patternOf(DataType type) {
		switch (type) {
		case DATE:
			return datePattern;
		case TIME:
			return timePattern;
		case DATETIME:
			return dateTimePattern;
		default:
			return null;
		}
	}
}
