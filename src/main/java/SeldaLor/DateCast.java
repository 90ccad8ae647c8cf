package SeldaLor;

import java.sql.Timestamp;

/**
 * Casts a function argument to a date and time.
 */
public class DateCast {
	/** The value as a timestamp; a null value gives the default. */
	public Timestamp cast(Object value, Timestamp def) throws InfoException {
		// Only null gives the default; any other value goes through ValueConverter.
		return value == null ? def : ValueConverter.toTimestamp(value);
	}

	/** The value as a Calendar (dates, timestamps and date text); a null value gives the default. */
	public Calendar cast(Object value, Calendar def) throws InfoException {
		if (value == null) {
			return def;
		}
		if (value instanceof Calendar) {
			return (Calendar) value;
		}
		if (value instanceof String) {
			return Calendar.parse((String) value);
		}
		// Any other value becomes a Calendar from its timestamp's milliseconds.
		return new Calendar(ValueConverter.toTimestamp(value).getTime());
	}
}
