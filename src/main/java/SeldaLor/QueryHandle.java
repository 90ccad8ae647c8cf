package SeldaLor;

/** A query run on a session: the query a system table is read for, and the session (connection) it runs in. */
public class QueryHandle extends QueryContext {
	private final ConnectionProperties session;

	public QueryHandle(SelectQuery select, ConnectionProperties session) {
		super(select);
		// The session is kept as given.
		this.session = session;
	}

	public ConnectionProperties getSession() {
		return session;
	}
}
