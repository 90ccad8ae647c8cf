package SeldaLor;

/**
 * A parameter bound to a call: a date value is sent as text in the date format when one is set.
 */
public class Parameter extends Param {
	private String dateFormat;

	public Parameter(String name, Object value) {
		// The SQL type is taken from the value when the parameter is made.
		super(name, ValueConverter.sqlTypeOf(value), value);
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Object getValue() {
		Object v = super.getValue();
		// Only Date and Calendar values are formatted; any other value, or any value without a
		// format, is returned unchanged.
		if (dateFormat == null || dateFormat.isEmpty() || !(v instanceof java.util.Date || v instanceof Calendar)) {
			return v;
		}
		// A Date is turned into a Calendar by its millisecond time, so both format alike.
		Calendar c = v instanceof Calendar ? (Calendar) v : new Calendar(((java.util.Date) v).getTime());
		return c.format(dateFormat);
	}
}
