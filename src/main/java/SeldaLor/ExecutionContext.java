package SeldaLor;

/** What a query node executes in: the query it belongs to. */
public class ExecutionContext {
	private final QueryContext queryContext;

	public ExecutionContext(QueryContext queryContext) {
		this.queryContext = queryContext;
	}

	public QueryContext getQueryContext() {
		return queryContext;
	}
}
