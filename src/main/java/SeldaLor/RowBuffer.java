package SeldaLor;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Writes the rows of a list reader to the context it runs in: a row is a vector of values with a
 * map from column names to their positions in it (the fields, or headers); next (or endRow)
 * commits the row with each value under its column name, leaving out empty slots. It runs the
 * reader's requests through the context, and keeps properties of the result (createdby, ...).
 * getRecord and getRowWriter give the buffer itself.
 */
public class RowBuffer implements RequestRunner {
	private final Context context;
	/**
	 * Keys are column names, values their positions in the row vector.
	 */
	private Map<String, Integer> fields = new HashMap<>();
	private Vector<?> values;
	/**
	 * Property names are matched without regard to case.
	 */
	private final TreeMap<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private int rows;

	public RowBuffer(Context context) {
		this.context = context;
	}

	public RowBuffer getRecord() {
		return this;
	}

	public RowBuffer getRowWriter() {
		return this;
	}

	/**
	 * Unchecked: keys must be Strings and values non-null Integers, or next fails.
	 */
	@SuppressWarnings("unchecked")
	public void setFields(@SuppressWarnings("rawtypes") Map fields) {
		this.fields = fields;
	}

	@SuppressWarnings("rawtypes")
	public void setHeaders(Map headers) {
		setFields(headers);
	}

	public void setValues(Vector<?> values) {
		this.values = values;
	}

	public void writeRow(Vector<?> values) {
		setValues(values);
	}

	/** Commits the row set last and starts a new one. */
	public void next() throws InfoException {
		// With no row set, nothing is committed or counted, so a second call does nothing.
		if (values == null) {
			return;
		}
		for (Map.Entry<String, Integer> f : fields.entrySet()) {
			int i = f.getValue();
			// A position past the end of the vector counts as an empty slot.
			Object v = i < values.size() ? values.get(i) : null;
			if (v != null) {
				context.setValue(f.getKey(), v.toString());
			}
		}
		// Cleared so the same values are never committed twice.
		values = null;
		rows++;
		context.addRow();
	}

	public void endRow() throws InfoException {
		next();
	}

	/** The rows committed so far. */
	public int getRowCount() {
		return rows;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * The context must itself be a RequestRunner, or the cast throws.
	 */
	@Override
	public void run(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException {
		((RequestRunner) context).run(cursor, params, rows);
	}
}
