package SeldaLor;

import java.util.List;
import java.util.Map;

/**
 * A table built from result records: each record is an array of values in column order, a map of
 * values by column name (ignoring case), or a record of named values (RequestParams). No records make an empty table.
 */
public class ResultTable extends Table {
	private final ExecOptions options;

	public ResultTable(Column[] metadata, List<?> records, ExecOptions options) throws InfoException {
		// Null metadata gives a table without columns.
		super(metadata == null ? new Column[0] : metadata);
		this.options = options == null ? new ExecOptions() : options;
		// Null records give an empty table, with its options still set.
		if (records == null) {
			return;
		}
		Column[] cols = getColumns();
		for (Object r : records) {
			// A maxRows of 0 or less adds every record. With maxRows 2, five records add two rows.
			if (this.options.getMaxRows() > 0 && getRowCount() >= this.options.getMaxRows()) {
				break;
			}
			if (r instanceof Object[]) {
				// The array is added as it is, so its values must already be in column order.
				addRow((Object[]) r);
			} else if (r instanceof Map) {
				Object[] row = new Object[cols.length];
				for (Map.Entry<?, ?> e : ((Map<?, ?>) r).entrySet()) {
					for (int i = 0; i < cols.length; i++) {
						// Keys are matched without regard to case, and keys naming no column are
						// ignored. Columns absent from the map stay null.
						if (cols[i].getName().equalsIgnoreCase(String.valueOf(e.getKey()))) {
							row[i] = e.getValue();
						}
					}
				}
				addRow(row);
			} else if (r instanceof RequestParams) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					// RequestParams values are looked up by the column's exact name.
					row[i] = ((RequestParams) r).get(cols[i].getName());
				}
				addRow(row);
			} else {
				throw ErrorFactory.create("QueryException", "A result record of type {0} cannot be read.", r == null ? "null" : r.getClass().getSimpleName());
			}
		}
	}

	public ExecOptions getOptions() {
		return options;
	}
}
