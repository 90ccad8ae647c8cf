package SeldaLor;

/**
 * Runs a CALL on the engine connection and gives its rows.
 */
public class ProcedureExecutor {
	private ProcedureConnection connection;
	private Command request;
	private int mode;
	private Connection prepared;

	public void setConnection(ProcedureConnection connection) {
		this.connection = connection;
	}

	public void setRequest(Command request) {
		this.request = request;
	}

	/** 1 to read the rows, 2 for the result columns only. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void prepare() throws Exception {
		prepared = connection.getAccess().createCommand(request);
	}

	/** Runs the call with the parameters bound to its placeholders in order. */
	public ResultTable execute(ParamList parameters) throws Exception {
		// The command is built on the first execute and then reused, so a later setRequest has no
		// effect.
		if (prepared == null) {
			prepare();
		}
		Table t = connection.getAccess().executeQuery(prepared, parameters, 0);
		java.util.List<Object[]> rows = new java.util.ArrayList<>();
		// Any mode but 2, including the unset default 0, reads all rows.
		if (mode != 2) {
			while (t.next()) {
				Object[] r = new Object[t.getColumnCount()];
				for (int i = 0; i < r.length; i++) {
					r[i] = t.getValue(i);
				}
				rows.add(r);
			}
		}
		// Columns are read after close, so the table must keep them once closed.
		t.close();
		return new ResultTable(t.getColumns(), rows, null);
	}
}
