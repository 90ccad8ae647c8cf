package SeldaLor;

import java.sql.Types;
import java.util.Map;

/**
 * The changes a change source read for a table, as a result: one row per changed row in the order
 * of the log, with the columns asked for (all columns of the table when none were picked), then the
 * transaction id and the kind of change (INSERT, UPDATE or DELETE). A delete carries only the old
 * key; its other columns are null. A requested column the table lacks keeps its place and stays
 * null. The log rows (xid, data) are parsed as the result is read; closing the result closes them
 * and their connection.
 */
public class CdcResult extends Table {
	/** The column that tells the kind of change. */
	public static final String OPERATION_COLUMN = "operation";
	/** The value of a column an update leaves out (an unchanged TOAST value): not known, not null. */
	public static final Object UNCHANGED = new Object();

	private final Column[] dataColumns;
	private final Connection connection;
	private final Table records;
	private final ChangeParser parser;
	private boolean exhausted;

	public CdcResult(Column[] projection, Column[] columns, Connection connection, Table records, ChangeParser parser) {
		// Two columns follow the data columns: the xid, then the operation.
		super(resultColumns(projection != null ? projection : columns));
		// A projection takes precedence over columns. With neither there are no data columns, only
		// the xid and the operation.
		this.dataColumns = projection != null ? projection : columns == null ? new Column[0] : columns;
		this.connection = connection;
		this.records = records;
		this.parser = parser;
		// Without records or a parser the result is empty from the start.
		this.exhausted = records == null || parser == null;
	}

	private static Column[] resultColumns(Column[] data) {
		int n = data == null ? 0 : data.length;
		Column[] all = new Column[n + 2];
		for (int i = 0; i < n; i++) {
			// A null projected column keeps its place as a NULL-typed column.
			all[i] = data[i] != null ? data[i] : new Column(null, null, Types.NULL);
		}
		all[n] = new Column(null, PgsqlCdcConnector.xidColumn, Types.VARCHAR);
		all[n + 1] = new Column(null, OPERATION_COLUMN, Types.VARCHAR);
		return all;
	}

	/** Moves to the next change, reading and parsing log rows until one holds a change of the table. */
	@Override
	public boolean next() throws Exception {
		// Log rows are read only once the buffered rows run out. One log row can hold zero or many
		// changes, so the loop runs until a row is buffered or the log ends.
		while (!exhausted && !isClosed() && getPosition() + 1 >= getRowCount()) {
			if (!records.next()) {
				exhausted = true;
				break;
			}
			// In a log row, column 0 holds the xid and column 1 the change data.
			String xid = ValueConverter.toText(records.getValue(0), null);
			for (ChangeParser.Change change : parser.parse(ValueConverter.toText(records.getValue(1), null))) {
				addRow(toRow(xid, change));
			}
		}
		return super.next();
	}

	private Object[] toRow(String xid, ChangeParser.Change change) throws Exception {
		Object[] row = new Object[dataColumns.length + 2];
		for (int i = 0; i < dataColumns.length; i++) {
			Column column = dataColumns[i];
			// A null column stays null in every row.
			if (column != null) {
				Object value = find(change, column.getName());
				// UNCHANGED is passed through unconverted so it stays distinct from null.
				row[i] = value == UNCHANGED ? value : ValueConverter.convert(value, column.getDataType());
			}
		}
		row[dataColumns.length] = xid;
		row[dataColumns.length + 1] = change.getKind();
		return row;
	}

	/**
	 * The value of the column in the change: by its exact name, else ignoring case; when absent,
	 * UNCHANGED for an update and null otherwise.
	 */
	private static Object find(ChangeParser.Change change, String name) {
		if (change.hasValue(name)) {
			return change.getValue(name);
		}
		for (Map.Entry<String, Object> e : change.getValues().entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return ChangeParser.UPDATE.equals(change.getKind()) ? UNCHANGED : null;
	}

	@Override
	public void close() throws Exception {
		try {
			if (records != null) {
				records.close();
			}
		} finally {
			// The connection and the base result are closed even when closing the log rows fails.
			if (connection != null) {
				connection.close();
			}
			super.close();
		}
	}
}
