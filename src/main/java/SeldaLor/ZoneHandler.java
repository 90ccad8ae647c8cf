/*
 * Converts java.time values to JDBC types. accepts takes every TemporalAccessor; handle turns
 * zoned values and instants into a Timestamp at the same instant, local times into Time, and
 * passes every other kind to ValueConverter.toTimestamp.
 */
package SeldaLor;

/**
 * Zoned and local java.time values become timestamps.
 */
public class ZoneHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof java.time.temporal.TemporalAccessor;
	}

	@Override
	public Object handle(Object value) throws Exception {
		if (value instanceof java.time.ZonedDateTime) {
			return java.sql.Timestamp.from(((java.time.ZonedDateTime) value).toInstant());
		}
		if (value instanceof java.time.Instant) {
			return java.sql.Timestamp.from((java.time.Instant) value);
		}
		if (value instanceof java.time.LocalTime) {
			return java.sql.Time.valueOf((java.time.LocalTime) value);
		}
		return ValueConverter.toTimestamp(value);
	}
}
