package SeldaLor;

/**
 * A statement opened on a data source: the command it runs.
 */
public interface Connection {
	Command getCommand();

	/** The command, under the name statement-minded callers use. */
	default Command getStatement() {
		return getCommand();
	}

	/** The parameters, page size and row limit the statement that opened the connection runs with. */
	void setOptions(ExecOptions options);

	ExecOptions getExecutionOptions();

	void close() throws Exception;

	/** The rows of a temp table (#temp) statements of this connection made. */
	default BaseResultSet query(QualifiedName table) throws InfoException {
		return TempTables.select(this, table);
	}
}
