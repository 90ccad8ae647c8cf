package SeldaLor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * The columns of a result by name, enumerated in column order.
 */
public class ColumnMetadata extends Hashtable<String, ColumnMetadata.Entry> {
	private static final long serialVersionUID = 1L;
	private final List<String> order = new ArrayList<>();

	/** A column's label and the name of its type (string, int, datetime, ...). */
	public static class Entry {
		public final String label;
		public final String typeName;

		public Entry(String label, String typeName) {
			this.label = label;
			this.typeName = typeName;
		}
	}

	/** The metadata of the columns, with the types named in lower case. */
	public static ColumnMetadata of(Column[] columns) {
		ColumnMetadata m = new ColumnMetadata();
		for (Column c : columns) {
			// A later column with the same name replaces the earlier entry but keeps its first
			// position.
			m.put(c.getName(), new Entry(c.getLabel(), TypeNames.getTypeName(c.getDataType()).toLowerCase()));
		}
		return m;
	}

	@Override
	public synchronized Entry put(String key, Entry value) {
		// Only a new key is appended, so replacing an entry keeps its place in the order.
		if (!containsKey(key)) {
			order.add(key);
		}
		return super.put(key, value);
	}

	@Override
	public synchronized Enumeration<String> keys() {
		// A copy of the order is enumerated, so puts made during the enumeration do not disturb
		// it.
		return Collections.enumeration(new ArrayList<>(order));
	}
}
