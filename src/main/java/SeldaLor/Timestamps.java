package SeldaLor;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Timestamps as text.
 */
public final class Timestamps {
	private Timestamps() {}

	/** The current local time in ISO 8601 form with its offset, e.g. 2024-05-01T12:30:00.123+02:00. */
	public static String now() {
		return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
