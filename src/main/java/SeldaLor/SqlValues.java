package SeldaLor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Values of the SQL types: their text form and back (a date and time parses to a Calendar, a
 * decimal to a BigDecimal of the given scale), and the DATE and TIME values functions return.
 */
public final class SqlValues {
	public static final SqlValues converter = new SqlValues();

	private SqlValues() {
	}

	/** The value as text; a Calendar with milliseconds when it has some. */
	public String format(Object value) {
		if (value instanceof Calendar) {
			Calendar c = (Calendar) value;
			// Only a Calendar of kind 0 is formatted here. Every other value goes through
			// ValueConverter.
			if (c.getKind() == 0) {
				// For example, 12:30:05 with 250 ms ends in 05.250, and a time without
				// milliseconds has no fraction.
				return c.format(c.getMillisecond() != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss");
			}
		}
		return ValueConverter.toText(value, null);
	}

	/** Text as a value of the SQL type; a scale below 0 keeps a decimal's own scale. */
	public Object parse(String text, int sqlType, int scale) throws InfoException {
		if (text == null) {
			return null;
		}
		switch (sqlType) {
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIME:
			return Calendar.parse(text);
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Surrounding spaces are trimmed before the conversion.
			BigDecimal d = ValueConverter.toDecimal(text.trim());
			// For example, "1.235" at scale 2 gives 1.24, and at scale -1 it stays 1.235.
			return scale < 0 ? d : d.setScale(scale, RoundingMode.HALF_UP);
		default:
			return ValueConverter.convert(text, sqlType);
		}
	}

	public static java.sql.Date createDate(int year, int month, int day) {
		// month runs from 1 to 12, as LocalDate.of takes it. A date that does not exist throws.
		return java.sql.Date.valueOf(java.time.LocalDate.of(year, month, day));
	}

	/** A time of day; the milliseconds are kept. */
	public static java.sql.Time createTime(int hour, int minute, int second, int millisecond) {
		java.sql.Time t = java.sql.Time.valueOf(java.time.LocalTime.of(hour, minute, second));
		// Time.valueOf keeps whole seconds only, so the milliseconds are added to the time value
		// afterwards.
		t.setTime(t.getTime() + millisecond);
		return t;
	}
}
