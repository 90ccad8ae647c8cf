package SeldaLor;

/**
 * A time of day that keeps its milliseconds in its text form (HH:mm:ss.fff).
 */
public class RsbTime extends java.sql.Time {
	private static final long serialVersionUID = 1L;

	public RsbTime(long millis) {
		super(millis);
	}

	public static RsbTime of(int hour, int minute, int second, int millisecond) {
		return new RsbTime(SqlValues.createTime(hour, minute, second, millisecond).getTime());
	}

	@Override
	public String toString() {
		// floorMod keeps the part in 0..999 even before 1970; 5 ms shows as .005.
		return super.toString() + String.format(".%03d", Math.floorMod(getTime(), 1000L));
	}
}
