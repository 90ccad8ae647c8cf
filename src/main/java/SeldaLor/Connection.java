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

	void close() throws Exception;
}
