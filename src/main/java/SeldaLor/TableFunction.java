package SeldaLor;

/**
 * A function in FROM that gives a table. Before execute, the engine binds the query it stands in
 * and the connection it runs on.
 */
public abstract class TableFunction {
	protected final ConnectionProperties properties;
	protected TableFunctionQuery query;
	protected ProcedureConnection connection;
	protected ParameterList parameterValues;

	protected TableFunction(ConnectionProperties properties) {
		this.properties = properties;
	}

	/**
	 * query and connection stay null until this is called.
	 */
	public void bind(TableFunctionQuery query, ProcedureConnection connection) {
		this.query = query;
		this.connection = connection;
	}

	/** The rows (retrieveCount 1) or only the result columns (retrieveCount 2). */
	public abstract ResultTable execute(int retrieveCount) throws Exception;

	/** The table function of that name on the session, or null. */
	public static TableFunction of(String name, ConnectionProperties session) {
		// ExecSP, in any case, is the only name known here; any other name gives null.
		return "ExecSP".equalsIgnoreCase(name) ? new ExecSpTableValueFunction(session) : null;
	}
}
