package SeldaLor;

/**
 * A cache database that tells which characters its identifiers may use: its SYS_SQLINFO table
 * has an IDENTIFIER_PATTERN row, read through these calls.
 */
public interface IdentifierPatternSource {
	/**
	 * Execute is called with the connection this returns.
	 */
	Connection prepare(ExecuteRequest request) throws Exception;

	Table execute(Connection connection, ResultFormat format, int fetchSize) throws Exception;
}
