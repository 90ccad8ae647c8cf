package SeldaLor;

import java.sql.Timestamp;

/**
 * Casts a function argument to a date and time.
 */
public class DateCast {
	/** The value as a timestamp; a null value gives the default. */
	public Timestamp cast(Object value, Timestamp def) throws InfoException {
		return value == null ? def : ValueConverter.toTimestamp(value);
	}
}
