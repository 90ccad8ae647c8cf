package SeldaLor;

/**
 * Reads values out of responses and writes dates in the form the responses use.
 */
public class ResponseParser {
	private static final ResponseParser INSTANCE = new ResponseParser();
	private final CalendarFormatter formatter = new CalendarFormatter();

	public static ResponseParser getInstance() {
		return INSTANCE;
	}

	/** A date and time as DATETIME literal text. */
	public String formatDateTime(Calendar c) {
		return formatter.format(c);
	}
}
