package SeldaLor;

/**
 * The table of a query the engine runs wholly on the client through a decomposer.
 */
public class TraceTable extends Table {
	private final DataAccess access;

	public TraceTable(DataAccess access) {
		this.access = access;
	}

	/** Runs the decomposer's query and takes its columns and rows. */
	public void execute(Connection conn, ParamList parameters, int pageSize, Decomposer decomposer) throws Exception {
		// Columns are added before rows, and the rows are appended to any rows this table already
		// holds.
		Table t = decomposer.execute(conn, parameters, pageSize, access);
		for (Column c : t.getColumns()) {
			addColumn(c);
		}
		rows.addAll(t.getRows());
	}
}
