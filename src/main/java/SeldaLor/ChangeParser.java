package SeldaLor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the data text of one row of a logical decoding output plugin into the row changes it
 * holds, in order.
 */
public abstract class ChangeParser {
	/**
	 * The kind strings; each Change carries one of them.
	 */
	public static final String INSERT = "INSERT";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";

	/** The changes of one data row; none when the row is not a row change (e.g. BEGIN, COMMIT). */
	public abstract List<Change> parse(String data) throws Exception;

	/**
	 * One changed row: INSERT, UPDATE or DELETE, and its column values by name: the new row, or
	 * for a delete the old key.
	 */
	public static class Change {
		private final String kind;
		/**
		 * A LinkedHashMap keeps the columns in the order they were put, so iteration follows that
		 * order.
		 */
		private final Map<String, Object> values = new LinkedHashMap<>();

		public Change(String kind) {
			this.kind = kind;
		}

		public String getKind() {
			return kind;
		}

		public Map<String, Object> getValues() {
			return values;
		}

		/** Whether the change has a value (maybe null) for the column. */
		public boolean hasValue(String column) {
			// A column present with a null value gives true here, while getValue cannot tell that
			// case from a missing column.
			return values.containsKey(column);
		}

		public Object getValue(String column) {
			return values.get(column);
		}
	}
}
