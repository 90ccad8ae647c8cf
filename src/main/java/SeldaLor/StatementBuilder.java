package SeldaLor;

/**
 * Makes the statement that runs a piece of SQL on a connection.
 */
public class StatementBuilder {
	/** A statement over the parsed SQL, of the command type given (1: query), ready to execute. */
	public BaseStatement build(ConnectionContext context, int type, String sql) throws Exception {
		SqlQuery query = SqlQuery.fromText(sql);
		// Bad SQL throws its parse error here, before any statement is made.
		if (query.getError() != null) {
			throw query.getError();
		}
		FetchableStatement statement = new FetchableStatement();
		statement.setAuthenticator(context);
		statement.setQuery(query);
		statement.setFlags(type);
		// Reset runs last, once the authenticator, query and flags are set.
		statement.reset();
		return statement;
	}
}
