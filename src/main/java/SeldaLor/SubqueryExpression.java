package SeldaLor;

/**
 * A sub-select used as a value, in IN or in EXISTS.
 */
public class SubqueryExpression extends TranslatedExpression {
	private QueryStatement query;

	public SubqueryExpression(QueryStatement query) {
		this.query = query;
	}

	public QueryStatement getQuery() {
		return query;
	}

	@Override
	public LiteralValue getValue() {
		// Each call wraps the same query in a new Subquery.
		return new Subquery(query);
	}

	@Override
	protected void copyChildren() {
		// Copying the query keeps a copied expression from sharing it with the original.
		query = copy(query);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		query.accept(v);
	}
}
