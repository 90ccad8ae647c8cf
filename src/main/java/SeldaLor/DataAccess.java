package SeldaLor;

/**
 * A data source with the engine in front of it: it evaluates what the source behind it can run,
 * runs the rest on the client, and hands out tasks and cursors over its statements.
 */
public interface DataAccess extends DataSource {
	/**
	 * This is the context of the engine, not a Connection.
	 */
	DateContext getConnection();

	/** What of the command the source can run itself. */
	EvalResult evaluate(Command command) throws Exception;

	Policy getPolicy();

	/** The source that queries end up at. */
	DataSource getProvider();

	DataSource getWrappedSource() throws Exception;

	ExecRequest createTask(Connection conn, SqlSource source, @SuppressWarnings("rawtypes") TaskOptions options);

	/** A cursor over a SELECT, or over a whole table when the element is not a SELECT. */
	ExecResult execute(BaseElement element, QualifiedName tableName, ExecOptions options) throws Exception;

	/** Runs a task: through the engine when processAl is set, else straight at the provider. */
	Table executeTask(ExecRequest task, ParamList parameters, int pageSize, boolean processAl) throws Exception;

	void logExecution(Connection conn);

	/** The plan the engine would follow for the connection's query, or null when it has none. */
	Plan buildPlan(Connection conn) throws Exception;

	void cancel(Connection conn) throws Exception;

	void close() throws Exception;

	// ---- the same calls under the names statements (CacheStatement) use

	default void begin() throws Exception {
		// With the DataSource defaults, a source without transactions throws here.
		beginTransaction();
	}

	default void commit() throws Exception {
		// With the DataSource defaults, a source without transactions throws here.
		commitTransaction();
	}

	default void rollback() throws Exception {
		// With the DataSource defaults, a source without transactions throws here.
		rollbackTransaction();
	}

	/** The connection for the request's command (createCommand, else a passthrough one). */
	default Connection prepare(ExecuteRequest request) throws Exception {
		// Goes to openConnection, so without a createCommand override the request is carried by a
		// passthrough connection.
		return openConnection(request);
	}

	/** Runs the prepared connection with the format's parameters (executeQuery). */
	default Table execute(Connection conn, ResultFormat format, int fetchSize) throws Exception {
		// The format is passed where executeQuery takes the parameters. A fetch size of 0 or less
		// means no paging.
		return executeQuery(conn, format, fetchSize);
	}
}
