package SeldaLor;

/**
 * The value of a sub-select used as an expression: it has no constant value of its own, so it is
 * a NULL value that carries the query.
 */
public class Subquery extends LiteralValue {
	private final QueryStatement query;

	public Subquery(QueryStatement query) {
		// NULL type and null value, so reading it as a constant yields NULL.
		super(DataType.NULL, null);
		this.query = query;
	}

	public QueryStatement getQuery() {
		return query;
	}
}
