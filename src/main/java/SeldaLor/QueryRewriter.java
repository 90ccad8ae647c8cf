package SeldaLor;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The base of the rewrite passes. It copies a query and walks its clauses (select list, join
 * conditions, WHERE, GROUP BY, HAVING, and the queries of a UNION), handing each part to the
 * rewrite hooks: rewriteSelectable for named items (columns, function calls), rewriteCondition
 * for conditions, rewriteValue for any expression. A hook that returns null drops the part: a
 * dropped side of AND leaves the other side, a comparison that loses an operand is dropped. While
 * the walk is inside a sub-query, stateStack holds the clause it went in from.
 */
public class QueryRewriter {

	/** The clause the walk was in when it went into a nested query. */
	public static class State {
		public final ClauseType clauseType;

		public State(ClauseType clauseType) {
			this.clauseType = clauseType;
		}
	}

	protected ClauseType currentClause = ClauseType.NONE;
	protected final Stack<State> stateStack = new Stack<>();
	protected List<Exception> errors;
	protected ParsedQuery query;
	private int aliasCount;

	public QueryRewriter() {
		this.errors = new ArrayList<>();
	}

	public QueryRewriter(ParsedQuery query) {
		this();
		this.query = query;
	}

	public QueryRewriter(QueryRewriter parent, List<Exception> errors) {
		this.query = parent == null ? null : parent.query;
		this.errors = errors == null ? new ArrayList<>() : errors;
	}

	/** Whether the rewritten query may be kept for later runs of the same text. */
	public boolean isCacheable() {
		return true;
	}

	public List<Exception> getErrors() {
		return errors;
	}

	/** Runs the pass over a query: the rewritten copy, or the query itself when the pass leaves it. */
	public QueryStatement rewrite(QueryStatement q) throws Exception {
		query = new ParsedQuery(q);
		QueryStatement r = rewriteQuery(query);
		return r == null ? q : r;
	}

	/** The rewritten copy of the query's root, or null when the pass does not apply to it. */
	protected QueryStatement rewriteQuery(ParsedQuery query) throws Exception {
		if (!(query.getRoot() instanceof QueryStatement)) {
			return null;
		}
		QueryStatement copy = (QueryStatement) query.getRoot().clone();
		rewriteClauses(copy);
		return copy;
	}

	/** Rewrites the clauses of a query in place. */
	protected void rewriteClauses(QueryStatement q) throws Exception {
		ClauseType outer = currentClause;
		currentClause = ClauseType.NONE;
		ExpressionList<Expression> items = q.getSelectList();
		for (int i = items.size() - 1; i >= 0; i--) {
			CacheEntry e = rewriteSelectable(items.get(i));
			if (e == null) {
				items.remove(i);
			} else if (e instanceof Expression) {
				items.set(i, (Expression) e);
			}
		}
		currentClause = ClauseType.Join;
		for (QualifiedName t : q.getTables()) {
			if (t.isSubquery()) {
				rewriteNested(t.getSubquery());
			}
			if (t.getJoinCondition() != null) {
				t.setJoin(t.getJoinType(), rewriteValue(t.getJoinCondition()));
			}
		}
		currentClause = ClauseType.CRITERIA;
		q.setWhere(rewriteValue(q.getCriteria()));
		currentClause = ClauseType.Grouping;
		CacheMap<TranslatedExpression> groups = q.getGroupBy();
		for (int i = groups.size() - 1; i >= 0; i--) {
			TranslatedExpression g = rewriteValue(groups.get(i));
			if (g == null) {
				groups.remove(i);
			} else {
				groups.set(i, g);
			}
		}
		currentClause = ClauseType.HAVING;
		if (q.getHaving() != null) {
			TranslatedExpression h = rewriteValue(q.getHaving());
			q.setHaving(h == null ? null : h instanceof Predicate ? (Predicate) h : new Predicate(h));
		}
		currentClause = outer;
		if (q.getUnion() != null) {
			rewriteClauses(q.getUnion());
		}
	}

	/** Rewrites a sub-query in place, remembering the clause it sits in. */
	protected void rewriteNested(QueryStatement q) throws Exception {
		stateStack.push(new State(currentClause));
		try {
			rewriteClauses(q);
		} finally {
			currentClause = stateStack.pop().clauseType;
		}
	}

	/** Any expression: named items and conditions go to their hooks; arithmetic is rebuilt from its rewritten sides. */
	protected TranslatedExpression rewriteValue(TranslatedExpression e) throws Exception {
		if (e == null) {
			return null;
		}
		if (e instanceof CacheEntry) {
			return (TranslatedExpression) rewriteSelectable((CacheEntry) e);
		}
		if (e instanceof Condition) {
			return (TranslatedExpression) rewriteCondition((Condition) e);
		}
		if (e instanceof OperatorExpression) {
			OperatorExpression o = (OperatorExpression) e;
			TranslatedExpression l = o.getLeft() == null ? null : rewriteValue(o.getLeft());
			TranslatedExpression r = rewriteValue(o.getRight());
			if (l == o.getLeft() && r == o.getRight()) {
				return e;
			}
			return r == null || o.getLeft() != null && l == null ? null : new OperatorExpression(l, o.getOperator(), r);
		}
		if (e instanceof SubqueryExpression) {
			rewriteNested(((SubqueryExpression) e).getQuery());
		}
		return e;
	}

	/** A named item; plain expressions go to rewriteSelectable(Expression). */
	protected CacheEntry rewriteSelectable(CacheEntry expression) throws Exception {
		return expression instanceof Expression ? rewriteSelectable((Expression) expression) : expression;
	}

	/** A column or function call: a call whose arguments change is copied with them; it is dropped when one is dropped. */
	protected Expression rewriteSelectable(Expression selectable) throws Exception {
		if (!(selectable instanceof FunctionExpression)) {
			return selectable;
		}
		ExpressionList<TranslatedExpression> args = ((FunctionExpression) selectable).getArguments();
		List<TranslatedExpression> out = new ArrayList<>();
		boolean changed = false;
		for (TranslatedExpression a : args) {
			TranslatedExpression r = rewriteValue(a);
			if (r == null) {
				return null;
			}
			changed |= r != a;
			out.add(r);
		}
		if (!changed) {
			return selectable;
		}
		FunctionExpression copy = (FunctionExpression) selectable.clone();
		for (int i = 0; i < out.size(); i++) {
			copy.getArguments().set(i, out.get(i));
		}
		return copy;
	}

	/** AND/OR, comparisons, predicates and parentheses, rebuilt from their rewritten parts. */
	protected Condition rewriteCondition(Condition input) throws Exception {
		if (input instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) input;
			TranslatedExpression a = rewriteValue(l.getLeft());
			TranslatedExpression b = rewriteValue(l.getRight());
			if (a == l.getLeft() && b == l.getRight()) {
				return input;
			}
			if (a != null && b != null) {
				return new LogicalExpression(a, l.getOperator(), b);
			}
			// one side of an OR alone would stand for less than the whole
			if (l.getOperator() == LogicalOperator.Or) {
				return null;
			}
			return (Condition) (a != null ? a : b);
		}
		if (input instanceof ComparisonExpression) {
			ComparisonExpression c = (ComparisonExpression) input;
			TranslatedExpression a = c.getLeft() == null ? null : rewriteValue(c.getLeft());
			TranslatedExpression b = c.getRight() == null ? null : rewriteValue(c.getRight());
			if (a == c.getLeft() && b == c.getRight()) {
				return input;
			}
			return (a == null) != (c.getLeft() == null) || (b == null) != (c.getRight() == null) ? null
					: new ComparisonExpression(a, c.getOperator(), c.getOperatorName(), b);
		}
		if (input instanceof Predicate || input instanceof ParenthesizedExpression) {
			TranslatedExpression inner = input instanceof Predicate ? ((Predicate) input).getCondition() : ((ParenthesizedExpression) input).getInner();
			TranslatedExpression r = rewriteValue(inner);
			if (r == inner) {
				return input;
			}
			return r == null ? null : input instanceof Predicate ? new Predicate(r) : new ParenthesizedExpression(r);
		}
		return input;
	}

	/** A new alias from the base, unique within this pass. */
	protected String newAlias(String base) {
		return base + (++aliasCount);
	}
}
