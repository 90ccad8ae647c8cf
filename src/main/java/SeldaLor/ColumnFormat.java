package SeldaLor;

/**
 * How a column's values are written as text: its date format and the time zone dates are shown in.
 */
public class ColumnFormat {
	/**
	 * Both fields are public and can be changed after construction.
	 */
	public String dateFormat;
	public String timeZone;

	public ColumnFormat(String dateFormat, String timeZone) {
		this.dateFormat = dateFormat;
		this.timeZone = timeZone;
	}
}
