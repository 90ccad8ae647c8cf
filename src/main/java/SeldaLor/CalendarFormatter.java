package SeldaLor;

/**
 * Writes a Calendar as the text of a DATETIME literal (yyyy-MM-dd HH:mm:ss, in the calendar's
 * zone); format and convert are the names the date ranges call it by.
 */
public class CalendarFormatter {
	public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public String format(Calendar c) {
		// A null calendar gives null text instead of failing.
		return c == null ? null : c.format(PATTERN);
	}

	public String convert(Calendar c) {
		return format(c);
	}
}
