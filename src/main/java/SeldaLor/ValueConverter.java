/*
 * Converts engine values between Java types. convert dispatches on a java.sql.Types code to
 * toText, toDecimal, toBoolean or toTimestamp, each of which returns null for null input. compare
 * orders mixed values by trying numbers first, then dates, then booleans, then case-insensitive
 * text. sqlTypeOf goes the other way and picks a Types code for a value, while fromTyped turns
 * literals into the narrowest Java object.
 */
package SeldaLor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Locale;

/**
 * The engine's value conversion. Values are Java objects: String, Integer/Long/BigDecimal/Double,
 * Boolean, java.sql.Timestamp/Date/Time, byte[] or null; null converts to null.
 */
public class ValueConverter {

	/** The value as the SQL type asks (java.sql.Types). */
	public static Object convert(Object v, int sqlType) throws InfoException {
		if (v == null) {
			return null;
		}
		switch (sqlType) {
		case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: case Types.NVARCHAR: case Types.NCHAR:
		case Types.LONGNVARCHAR: case Types.CLOB:
			return toText(v, null);
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			// intValueExact and longValueExact throw ArithmeticException, which is not an
			// InfoException, for a nonzero fraction or an out-of-range value; for INTEGER, 2.5 and
			// 3000000000 both throw, while 2.0 gives 2.
			return toDecimal(v).intValueExact();
		case Types.BIGINT:
			return toDecimal(v).longValueExact();
		case Types.DECIMAL: case Types.NUMERIC:
			return toDecimal(v);
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return toDecimal(v).doubleValue();
		case Types.BIT: case Types.BOOLEAN:
			return toBoolean(v);
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return toTimestamp(v);
		case Types.DATE:
			// A DATE keeps only the calendar day, at midnight in the JVM's default time zone, and
			// the time of day is dropped.
			return new java.sql.Date(toTimestamp(v).toLocalDateTime().toLocalDate().atStartOfDay()
					.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
		case Types.TIME:
			// A TIME keeps only the time of day and drops the date part.
			return java.sql.Time.valueOf(toTimestamp(v).toLocalDateTime().toLocalTime());
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			// Binary input that is not already a byte array is read as base64 text, and text that
			// is not valid base64 makes the decoder throw IllegalArgumentException.
			return v instanceof byte[] ? v : Base64.getDecoder().decode(toText(v, ""));
		// Any other type code returns the value unchanged.
		default:
			return v;
		}
	}

	/** The value as text; numbers without exponent, timestamps as yyyy-MM-dd HH:mm:ss[.f], bytes as base64. */
	public static String toText(Object v, String def) {
		if (v == null) {
			return def;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// Whole doubles below 1e15 in magnitude print without a fraction, so 3.0 gives 3,
			// while 3.5, 1e20 and NaN keep Double.toString form (3.5, 1.0E20, NaN).
			return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
		}
		if (v instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) v);
		}
		if (v instanceof Timestamp) {
			String s = v.toString();
			// Timestamp.toString always shows at least one fraction digit, so a whole second such
			// as 12:30:05.0 loses its .0, while 12:30:05.5 stays as it is.
			return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
		}
		if (v instanceof TypedValue) {
			return ((TypedValue) v).asString(def);
		}
		if (v instanceof Calendar) {
			Calendar c = (Calendar) v;
			// Kind 1 formats the date only, kind 2 the time only, and any other kind both date and
			// time.
			return c.format(c.getKind() == 1 ? "yyyy-MM-dd" : c.getKind() == 2 ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss");
		}
		return v.toString();
	}

	public static String asString(Object v, String def) {
		return toText(v, def);
	}

	public static String toString(Object v, String def) {
		return toText(v, def);
	}

	/** The value as an int; an error for text that is not a whole number. */
	public static int toInt(Object v, int def) throws InfoException {
		if (v == null) {
			return def;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		// intValue drops a fraction and keeps only the low 32 bits, so "7.9" gives 7; unlike
		// convert, it does not throw in these cases.
		return toDecimal(v).intValue();
	}

	/** The value as a number; an error for text that is not one. */
	public static BigDecimal toDecimal(Object v) throws InfoException {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Number) {
			// Other Number types go through doubleValue and BigDecimal.valueOf, which uses the
			// double's shortest text, so 0.1f becomes 0.10000000149011612.
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		// Any other object, such as a Timestamp, is read through its text, so a date ends in the
		// conversion error below.
		String s = toText(v, "").trim();
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw ErrorFactory.create("QueryException", "Cannot convert ''{0}'' to a number.", s);
		}
	}

	/** The value as a boolean: true/false, yes/no, on/off, or a number other than 0. */
	public static Boolean toBoolean(Object v) throws InfoException {
		if (v == null) {
			return null;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Any nonzero number is true, so 0.5 and -1 both give true.
			return toDecimal(v).signum() != 0;
		}
		// Text is trimmed and matched ignoring case, so "Yes" and " ON " are true, while the text
		// "2" or "y" raises the error below.
		String s = toText(v, "").trim().toLowerCase(Locale.ROOT);
		if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) {
			return Boolean.TRUE;
		}
		if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) {
			return Boolean.FALSE;
		}
		throw ErrorFactory.create("QueryException", "Cannot convert ''{0}'' to a boolean.", s);
	}

	/** The value as a timestamp: dates, times and text in ISO or yyyy-MM-dd [HH:mm[:ss[.f]]] form. */
	public static Timestamp toTimestamp(Object v) throws InfoException {
		if (v == null) {
			return null;
		}
		if (v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof Calendar) {
			return new Timestamp(((Calendar) v).getTime());
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v);
		}
		if (v instanceof LocalDate) {
			return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
		}
		if (v instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) v).toInstant());
		}
		String s = toText(v, "").trim();
		try {
			// A ten-character string is read as a plain ISO date at midnight, and any other
			// ten-character text fails to parse.
			if (s.length() == 10) {
				return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
			}
			if (s.matches("\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?")) {
				// A bare time lands on the epoch day, and strings shorter than eight characters
				// with a one-digit hour are padded, so 9:30 becomes 09:30 and 9:30:15 becomes
				// 09:30:15.
				return Timestamp.valueOf(LocalTime.parse(s.length() < 8 && s.indexOf(':') == 1 ? "0" + s : s).atDate(LocalDate.of(1970, 1, 1)));
			}
			// A trailing Z or a +hh:mm or -hh:mm offset is parsed as an OffsetDateTime and turned
			// into its instant; a space between date and time is accepted by replacing it with T.
			if (s.endsWith("Z") || s.matches(".*[+-]\\d{2}:\\d{2}$")) {
				return Timestamp.from(OffsetDateTime.parse(s.replace(' ', 'T')).toInstant());
			}
			// Any other text must be an ISO local date-time, where seconds and fraction are
			// optional.
			return Timestamp.valueOf(LocalDateTime.parse(s.replace(' ', 'T')));
		} catch (DateTimeParseException e) {
			throw ErrorFactory.create("QueryException", "Cannot convert ''{0}'' to a date.", s);
		}
	}

	/** The SQL type that fits a value. */
	public static int sqlTypeOf(Object v) {
		if (v == null || v instanceof String) {
			return Types.VARCHAR;
		}
		// Small integer boxes map to INTEGER, and Long or BigInteger map to BIGINT, even for a
		// BigInteger too large for a long.
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return Types.INTEGER;
		}
		if (v instanceof Long || v instanceof BigInteger) {
			return Types.BIGINT;
		}
		if (v instanceof BigDecimal) {
			return Types.DECIMAL;
		}
		if (v instanceof Number) {
			return Types.DOUBLE;
		}
		if (v instanceof Boolean) {
			return Types.BOOLEAN;
		}
		// The java.sql.Date and Time checks must come before java.util.Date because both extend
		// it; a Timestamp falls through to TIMESTAMP.
		if (v instanceof java.sql.Date) {
			return Types.DATE;
		}
		if (v instanceof java.sql.Time) {
			return Types.TIME;
		}
		if (v instanceof java.util.Date) {
			return Types.TIMESTAMP;
		}
		if (v instanceof Calendar) {
			int k = ((Calendar) v).getKind();
			return k == 1 ? Types.DATE : k == 2 ? Types.TIME : Types.TIMESTAMP;
		}
		if (v instanceof byte[]) {
			return Types.VARBINARY;
		}
		return Types.OTHER;
	}

	/**
	 * Orders two non-null values: numbers as numbers, dates as dates, booleans false first, other
	 * values as text ignoring case; a number and numeric text compare as numbers.
	 */
	public static int compare(Object a, Object b) throws InfoException {
		// The numeric path is taken only when at least one side is a Number and both sides read as
		// numbers, so 10 and "9" compare as 10 > 9, while the strings "10" and "9" compare as
		// text, with "10" first.
		if (a instanceof Number || b instanceof Number) {
			if (isNumber(a) && isNumber(b)) {
				return toDecimal(a).compareTo(toDecimal(b));
			}
		}
		// When either side is a date, both sides are read as timestamps, so a date compared with
		// text that is not a date raises a conversion error.
		if (a instanceof java.util.Date || b instanceof java.util.Date || a instanceof Calendar || b instanceof Calendar) {
			return toTimestamp(a).compareTo(toTimestamp(b));
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return Boolean.compare((Boolean) a, (Boolean) b);
		}
		return toText(a, "").compareToIgnoreCase(toText(b, ""));
	}

	/**
	 * Booleans count as numbers here, so true and 1 compare equal in compare.
	 */
	private static boolean isNumber(Object v) {
		if (v instanceof Number || v instanceof Boolean) {
			return true;
		}
		try {
			new BigDecimal(toText(v, "").trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A literal's value as a Java object. */
	public static Object fromTyped(TypedValue v) throws InfoException {
		if (v == null || v.isNull()) {
			return null;
		}
		switch (v.getType()) {
		case NUMBER:
			BigDecimal d = toDecimal(v.asString("0").trim());
			// A whole number gets the narrowest box: 42 gives Integer, 3000000000 gives Long, and
			// 1.5 or anything beyond Long.MAX_VALUE stays BigDecimal.
			if (d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
				return d.intValueExact();
			}
			if (d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
				return d.longValueExact();
			}
			return d;
		case BOOLEAN:
			return v.getBoolean(false);
		case DATETIME: case DATE: case TIME:
			// Date, time and datetime literals all become Timestamps, read from their text by
			// toTimestamp.
			return toTimestamp(v.asString(""));
		default:
			return v.asString(null);
		}
	}

	/** The value as a Calendar; a null value gives the default. */
	public Calendar toCalendar(Object v, Calendar def) throws InfoException {
		return new DateCast().cast(v, def);
	}
}
