package SeldaLor;

/**
 * A statement opened on a data source: the command it runs.
 */
public interface Connection {
	Command getCommand();

	void close() throws Exception;
}
