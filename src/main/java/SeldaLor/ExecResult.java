package SeldaLor;

/**
 * A cursor over the rows of a statement the engine runs.
 */
public interface ExecResult {
	Column[] getColumns() throws Exception;

	boolean next() throws Exception;

	Object getValue(int column) throws Exception;

	void close() throws Exception;
}
