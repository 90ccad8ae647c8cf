package SeldaLor;

/**
 * A rewrite pass over a select (QueryRewriter under the name the join pass uses): the pass's
 * rewriteSelect takes the query as a QueryBlock.
 */
public class RewriteRule extends QueryRewriter {

	public RewriteRule(ParsedQuery query) {
		super(query);
	}

	@Override
	protected QueryStatement rewriteQuery(ParsedQuery query) throws Exception {
		// Anything but a QueryBlock is wrapped in a new one over its root.
		return rewriteSelect(query instanceof QueryBlock ? (QueryBlock) query : new QueryBlock(query.getRoot()));
	}

	/** The rewritten copy of the select, or null when the pass does not apply to it. */
	protected SelectStatement rewriteSelect(QueryBlock query) throws Exception {
		// super, not this: the override would call rewriteSelect again without end.
		QueryStatement q = super.rewriteQuery(query);
		return q instanceof SelectStatement ? (SelectStatement) q : null;
	}
}
