package SeldaLor;

import java.util.List;

/**
 * Makes the errors of a checking pass: each message is prefixed with where it was found, and a
 * message already among the known errors is not made again.
 */
public class ErrorContext {
	private final String location;
	private final List<Exception> known;

	/**
	 * @param location where the checked statement comes from, or null for none
	 * @param known the errors found so far
	 */
	public ErrorContext(String location, List<Exception> known) {
		this.location = location;
		this.known = known;
	}

	public String getLocation() {
		return location;
	}

	/** The error for the message, or null when an error with the same message is already known. */
	public Exception create(String pattern, Object... args) {
		String message = MessageFormatter.format(pattern, args);
		if (location != null) {
			// The prefixed message is what gets compared, so the same text from another location
			// is still new.
			message = location + ": " + message;
		}
		if (known != null) {
			// create never adds to known; only errors the caller puts in that list count as known.
			for (Exception e : known) {
				if (message.equals(e.getMessage())) {
					return null;
				}
			}
		}
		return new InfoException("QueryException", message);
	}
}
