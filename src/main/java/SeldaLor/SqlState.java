/*
 * Constant SQLSTATE code strings for data, connection, privilege and syntax errors, held in a
 * final class with no instance members.
 */
package SeldaLor;

public final class SqlState {

	public final static String SQLSTATE_DATA_EXCEPTION = "22000";
	
	public static final String SQLSTATE_CONNECTION_EXCEPTION = "08001";

	public static final String SQLSTATE_CONNECTION_FAILURE = "08004";

	public static final String SQLSTATE_INSUFFICIENT_PRIVILEGE = "42501";

	public static final String SQLSTATE_PRIVILEGE_NOT_GRANTED = "42506";

	public static final String SQLSTATE_SYNTAX_ERROR = "42601";
}
