package SeldaLor;

/**
 * The query a list reader runs in: getConnection gives the query's table, getSettings its
 * WHERE, ORDER BY and row limit; both are the parsed query.
 */
public class QuerySession {
	private final ParsedQuery query;

	public QuerySession(ParsedQuery query) {
		this.query = query;
	}

	/**
	 * Both getters answer with the same parsed query.
	 */
	public ParsedQuery getConnection() {
		return query;
	}

	public ParsedQuery getSettings() {
		return query;
	}
}
