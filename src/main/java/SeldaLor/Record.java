package SeldaLor;

/**
 * One record a reader emits for a node: its values, and whether it starts a new group of
 * records (the first row of a repeated element).
 */
public class Record {
	/**
	 * Public and mutable, so a reader may set it after the record is built.
	 */
	public boolean groupStart;
	private final Object[] values;

	public Record(Object[] values, boolean groupStart) {
		this.values = values;
		this.groupStart = groupStart;
	}

	/**
	 * Returns the stored array itself, so changes to it show in the record.
	 */
	public Object[] getValues() {
		return values;
	}
}
