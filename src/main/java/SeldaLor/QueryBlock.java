package SeldaLor;

/**
 * A query as the join pass sees it (a ParsedQuery): it tells how a condition relates to one of the
 * query's clauses.
 */
public class QueryBlock extends ParsedQuery {

	/** How a condition holds a clause: Nested when the clause is one of its AND-ed parts. */
	public enum RefKind {
		None, Nested
	}

	public QueryBlock(BaseElement root) {
		super(root);
	}

	/** Nested when ref is (by identity) a conjunct of cond, at any depth of its ANDs; None otherwise. */
	public static RefKind classify(Object cond, Object ref) {
		// A condition never counts as nesting itself. Identity alone gives None, so only a proper
		// AND-ed part is Nested.
		if (cond == null || ref == null || cond == ref) {
			return RefKind.None;
		}
		return holds(cond, ref) ? RefKind.Nested : RefKind.None;
	}

	private static boolean holds(Object cond, Object ref) {
		if (cond == ref) {
			return true;
		}
		// Only AND is searched. A clause under OR or NOT is not a conjunct, so it gives None.
		if (cond instanceof LogicalExpression && ((LogicalExpression) cond).getOperator() == LogicalOperator.And) {
			LogicalExpression l = (LogicalExpression) cond;
			return holds(l.getLeft(), ref) || holds(l.getRight(), ref);
		}
		return false;
	}
}
