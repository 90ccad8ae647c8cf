package SeldaLor;

/**
 * Runs a prepared connection's command its own way (a change feed, ...), with no fetch size.
 */
public interface DataAccessExecutor {
	/**
	 * No page size is passed; the format stands for the parameters.
	 */
	Table execute(Connection connection, ResultFormat format) throws Exception;
}
