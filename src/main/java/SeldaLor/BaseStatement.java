package SeldaLor;

/**
 * A statement run on a connection (the authenticator): executeQuery resets it, validates it,
 * resolves its transaction, executes it and processes the result, in that order. The options
 * give the parameters, page size and row limit; a row limit above 0 cuts the result.
 */
public abstract class BaseStatement {
	protected ConnectionContext authenticator;
	protected SqlQuery query;
	protected int fetchSize;
	/** When the statement began executing (milliseconds). */
	protected long timer;
	protected Connection connection;
	/**
	 * volatile, so a cancel from another thread is seen by the check after execute.
	 */
	protected volatile boolean cancelRequested;
	protected ConnectionLogger log;
	protected ResultFormat resultFormat = new ResultFormat();
	protected boolean cacheEnabled;
	private int flags;
	private ExecOptions options = new ExecOptions();

	public void setAuthenticator(ConnectionContext authenticator) {
		this.authenticator = authenticator;
		this.log = authenticator == null ? null : authenticator.getLogger();
	}

	public ConnectionContext getAuthenticator() {
		return authenticator;
	}

	public void setQuery(SqlQuery query) {
		this.query = query;
	}

	public SqlQuery getQuery() {
		return query;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setOptions(ExecOptions options) {
		this.options = options == null ? new ExecOptions() : options;
	}

	/** The parameters, page size and row limit the statement runs with. */
	public ExecOptions getExecutionOptions() {
		return options;
	}

	public void setMaxRows(int maxRows) {
		options.setMaxRows(maxRows);
		// fetchSize follows the row limit too.
		this.fetchSize = maxRows;
	}

	/** Writes statements back as SQL (the default dialect). */
	protected DatabaseDialect getFormatter() throws Exception {
		return DatabaseDialect.createDefault();
	}

	/** The key the connection's result cache keeps this statement's result under: its text. */
	public String getCacheKey() {
		return query == null ? null : query.getText();
	}

	/** Clears what a previous run left: the cancel request and the prepared connection. */
	public void reset() {
		cancelRequested = false;
		connection = null;
	}

	protected void validate() throws Exception {
		if (authenticator == null) {
			throw ErrorMessages.create("ExecutionException", "The statement has no connection.");
		}
	}

	/** Binds the statement to the transaction it runs in; a statement outside transactions has nothing to do. */
	protected void resolveTransaction() throws Exception {
	}

	protected abstract Table execute() throws Exception;

	/** The result as the caller gets it: cut to the row limit when there is one. */
	protected Table processResult(Table table) throws Exception {
		int max = options.getMaxRows();
		// For example, a limit of 100 on 250 rows gives a LimitTable of 100; a limit of 0, or a
		// result no larger than the limit, comes back as it is.
		return max > 0 && table.getRowCount() > max ? new LimitTable(table, max) : table;
	}

	/** Runs the statement and returns its result. */
	public Table executeQuery(ResultFormat resultFormat) throws Exception {
		if (resultFormat != null) {
			this.resultFormat = resultFormat;
		}
		// The timer starts before reset and validation, so both count in the elapsed time.
		timer = System.currentTimeMillis();
		// reset clears cancelRequested, so a cancel made before this call does not stop this run.
		reset();
		validate();
		resolveTransaction();
		Table table = execute();
		// A cancel during execute throws, even when execute returned a table.
		if (cancelRequested) {
			throw ErrorMessages.create("ExecutionException", "The statement was cancelled.");
		}
		return processResult(table);
	}

	/** Prepares the statement's command on the connection's engine and keeps it for cancel and close. */
	public Connection open() throws Exception {
		// The command is kept so cancel and close can reach it.
		connection = authenticator.getEngine().createCommand(new Command(query, 1));
		return connection;
	}

	public void cancel() throws Exception {
		cancelRequested = true;
		// Without a prepared command only the flag is set; executeQuery checks it after execute.
		if (connection != null && authenticator != null) {
			authenticator.getEngine().cancel(connection);
		}
	}

	public void close() throws Exception {
		if (connection != null) {
			connection.close();
			// Cleared so that a second close does nothing.
			connection = null;
		}
	}
}
