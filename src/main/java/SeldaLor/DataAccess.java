package SeldaLor;

/**
 * A data source with the engine in front of it: it evaluates what the source behind it can run,
 * runs the rest on the client, and hands out tasks and cursors over its statements.
 */
public interface DataAccess extends DataSource {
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
}
