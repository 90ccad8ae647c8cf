package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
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
		// A pass made on its own collects errors in a list of its own.
		this.errors = new ArrayList<>();
	}

	public QueryRewriter(ParsedQuery query) {
		this();
		this.query = query;
	}

	public QueryRewriter(QueryRewriter parent, List<Exception> errors) {
		// A pass made from another shares its query and, when given, its error list, so errors are
		// gathered in one place.
		this.query = parent == null ? null : parent.query;
		this.errors = errors == null ? new ArrayList<>() : errors;
	}

	/** Whether the rewritten query may be kept for later runs of the same text. */
	public boolean isCacheable() {
		// The base pass always allows caching; a pass that must not be reused overrides this.
		return true;
	}

	public List<Exception> getErrors() {
		return errors;
	}

	/** Runs the pass over a query: the rewritten copy, or the query itself when the pass leaves it. */
	public QueryStatement rewrite(QueryStatement q) throws Exception {
		// Each call replaces the pass's query, so one instance runs one query at a time.
		query = new ParsedQuery(q);
		QueryStatement r = rewriteQuery(query);
		return r == null ? q : r;
	}

	/** Rewrites a statement in place, with the catalog of the tables it reads. */
	public void rewrite(BaseElement query, Catalog catalog) throws Exception {
		if (query instanceof QueryStatement) {
			rewriteClauses((QueryStatement) query);
		}
	}

	/** The rewritten copy of the query's root, or null when the pass does not apply to it. */
	protected QueryStatement rewriteQuery(ParsedQuery query) throws Exception {
		if (!(query.getRoot() instanceof QueryStatement)) {
			return null;
		}
		// The walk works on a clone, so the caller's tree is left as it was.
		QueryStatement copy = (QueryStatement) query.getRoot().clone();
		rewriteClauses(copy);
		return copy;
	}

	/** Rewrites the clauses of a query in place. */
	protected void rewriteClauses(QueryStatement q) throws Exception {
		// The clause of the enclosing walk is saved and restored before the UNION query, which
		// sits at the same level.
		ClauseType outer = currentClause;
		currentClause = ClauseType.NONE;
		ExpressionList<Expression> items = q.getSelectList();
		// Walking backwards lets an item be removed without shifting the ones still to visit.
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
				// A FROM sub-query is rewritten in place, with Join as its outer clause.
				rewriteNested(t.getSubquery());
			}
			if (t.getJoinCondition() != null) {
				// A dropped join condition leaves the join with a null condition.
				t.setJoin(t.getJoinType(), rewriteValue(t.getJoinCondition()));
			}
		}
		currentClause = ClauseType.CRITERIA;
		// WHERE becomes null when the whole condition is dropped.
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
			// HAVING holds a Predicate, so any other rewritten condition is wrapped in one.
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
			// The pop runs even when the rewrite throws, so the stack stays balanced.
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
			// A unary operator has no left side; only a lost right side, or a left side that was
			// there and is gone, drops it.
			TranslatedExpression l = o.getLeft() == null ? null : rewriteValue(o.getLeft());
			TranslatedExpression r = rewriteValue(o.getRight());
			// Sides compared by identity: when nothing changed, the original node is kept, not
			// rebuilt.
			if (l == o.getLeft() && r == o.getRight()) {
				return e;
			}
			return r == null || o.getLeft() != null && l == null ? null : new OperatorExpression(l, o.getOperator(), r);
		}
		if (e instanceof SubqueryExpression) {
			// The sub-query is rewritten in place; the expression around it stays the same object.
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
			// Identity comparison: any argument replaced by a new node forces a copy of the call.
			changed |= r != a;
			out.add(r);
		}
		if (!changed) {
			return selectable;
		}
		// The call is cloned before its arguments are replaced, so the original stays as it was.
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
				// Both sides survive but one changed: rebuilt as a BinaryCondition with the same
				// operator.
				return new BinaryCondition(a, l.getOperator(), b);
			}
			// one side of an OR alone would stand for less than the whole
			if (l.getOperator() == LogicalOperator.Or) {
				return null;
			}
			// For AND the surviving side stands alone and must itself be a Condition; with both
			// sides gone the result is null.
			return (Condition) (a != null ? a : b);
		}
		if (input instanceof ComparisonExpression) {
			ComparisonExpression c = (ComparisonExpression) input;
			TranslatedExpression a = c.getLeft() == null ? null : rewriteValue(c.getLeft());
			TranslatedExpression b = c.getRight() == null ? null : rewriteValue(c.getRight());
			if (a == c.getLeft() && b == c.getRight()) {
				return input;
			}
			// The comparison is dropped only if an operand it had is gone; a side that was null
			// all along stays null.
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
		// The counter belongs to the instance and is increased first, so the first alias from
		// "col" is "col1".
		return base + (++aliasCount);
	}

	/** The base of the aliases the passes give to items they generate. */
	public static final String GENERATED_ALIAS = "HPC0123456789";

	/** The alias a select item goes by in a split query: its own, else one made from its position. */
	static String aliasOf(Expression item, int position) {
		// An item without an alias at position 2 goes by GENERATED_ALIAS followed by "2".
		return item.hasAlias() ? item.getAlias() : GENERATED_ALIAS + position;
	}

	/** The label a select item gives its result column: its alias, column name, or its text as written. */
	static String labelOf(Expression e) {
		return e.getAlias() != null ? e.getAlias() : e instanceof ColumnAssignment ? ((ColumnAssignment) e).getColumnName()
				: e.getName() != null && !(e instanceof FunctionExpression) ? e.getName()
						: e.getSourceText() != null ? e.getSourceText() : e.toString();
	}

	/** An aggregate whose partial results the reducer can combine: a call of a reducible function over no other aggregate. */
	static boolean isReducible(TranslatedExpression e, Hashtable<String, String> reducers) {
		// partial results of a DISTINCT aggregate can't be combined (a value may be in several parts)
		if (!(e instanceof FunctionExpression) || reducers == null || e.getName() == null || ((FunctionExpression) e).isDistinct()
				|| !reducers.containsKey(e.getName().toUpperCase())) {
			return false;
		}
		for (TranslatedExpression a : ((FunctionExpression) e).getArguments()) {
			// An aggregate over another aggregate cannot be combined from partial results.
			if (ExprEvaluator.hasAggregate(a)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the select list of a grouped query between an inner query (the derived table the
	 * source item reads) and the outer query over it. With reducers, each reducible aggregate stays
	 * a computed item of the inner query under its alias, every other item becomes a select item the
	 * inner query groups by (innerGroups) and the outer query groups by its reference
	 * (outerGroups); false when an item holds an aggregate that cannot be split, or when the ORDER
	 * BY or HAVING of the query reads what the outer query cannot see. Without reducers the split
	 * only passes rows through: the inner query groups by its select items. The inner query loses
	 * its ORDER BY and TOP, which the outer query applies.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static boolean partitionSelectList(ParsedQuery query, CacheMap select, QualifiedName source, CacheMap outerGroups,
			CacheMap innerGroups, Hashtable reducers, CacheMap<CacheEntry> orderBy) {
		// A split needs a derived select as the source and a query statement as the root.
		if (!(source.getSubquery() instanceof DerivedSelect) || !(query.getRoot() instanceof QueryStatement)) {
			return false;
		}
		DerivedSelect inner = (DerivedSelect) source.getSubquery();
		QueryStatement root = (QueryStatement) query.getRoot();
		if (reducers == null) {
			for (Object e : select) {
				// Without reducers the outer items are kept as they are, so each must already have
				// an alias to read the inner output by.
				if (!(e instanceof Expression) || !((Expression) e).hasAlias()) {
					return false;
				}
			}
			for (TranslatedExpression e : inner.getSelectItems()) {
				innerGroups.add(e.clone());
			}
		} else {
			// With reducers, a UNION or an ORDER BY or HAVING that reads beyond the outer output
			// rules out the split.
			if (root.getUnion() != null || !readsOutput(root, reducers)) {
				return false;
			}
			CacheMap<TranslatedExpression> plain = new CacheMap<>();
			CacheMap<TranslatedExpression> aggregates = new CacheMap<>();
			for (int k = 0; k < select.size(); k++) {
				Object e = select.get(k);
				// A wildcard cannot be named in the outer query, so it prevents the split.
				if (!(e instanceof Expression) || e instanceof WildcardColumn) {
					return false;
				}
				Expression x = (Expression) e;
				// The alias is set on the item at once, even when a later item makes the split
				// fail.
				x.setAlias(aliasOf(x, k));
				if (isReducible(x, reducers)) {
					aggregates.add(x);
				} else if (ExprEvaluator.hasAggregate(x)) {
					return false;
				} else {
					plain.add(x);
					innerGroups.add(x.clone());
					// The outer query groups by the inner item's alias, not by the expression.
					outerGroups.add(new ColumnReference(source, x.getAlias()));
				}
			}
			// The outer select list keeps only the reducible aggregates; the plain items move into
			// the inner query.
			select.clear();
			select.addAll(aggregates);
			inner.setSelectItems(plain, inner.isDistinct());
		}
		// Sort order and TOP apply to the outer result only.
		inner.getOrderBy().clear();
		inner.setTop(null);
		return true;
	}

	/**
	 * Whether the ORDER BY and HAVING of a query read only what an outer query over its split sees:
	 * ORDER BY positions and labels of the select list; in HAVING reducible aggregates, labels and
	 * the columns of the select list, joined by comparisons, AND/OR and arithmetic.
	 */
	private static boolean readsOutput(QueryStatement root, Hashtable<String, String> reducers) {
		List<String> labels = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		for (Expression e : root.getSelectList()) {
			labels.add(labelOf(e));
			texts.add(String.valueOf(e));
		}
		for (SortItem s : root.getOrderBy()) {
			TranslatedExpression e = s.getExpression();
			// A numeric literal in ORDER BY is a select list position.
			boolean position = e instanceof TypedLiteral && ((TypedLiteral) e).getType() == DataType.NUMBER;
			// Otherwise a sort item must be an unqualified column named like a select item's
			// label.
			if (!position && !(e instanceof ColumnAssignment && ((ColumnAssignment) e).getTableName() == null
					&& containsText(labels, ((ColumnAssignment) e).getColumnName()))) {
				return false;
			}
		}
		return root.getHaving() == null || havingReadsOutput(root.getHaving(), reducers, labels, texts);
	}

	private static boolean havingReadsOutput(TranslatedExpression e, Hashtable<String, String> reducers, List<String> labels,
			List<String> texts) {
		// An aggregate in HAVING is readable only when it can be reduced.
		if (e instanceof FunctionExpression && FunctionRegistry.isAggregate(e.getName())) {
			return isReducible(e, reducers);
		}
		if (e instanceof ColumnAssignment) {
			// A column counts when its name is a label or its text equals a select item's text.
			return containsText(labels, ((ColumnAssignment) e).getColumnName()) || containsText(texts, e.toString());
		}
		// Any other kind of expression is refused; the allowed kinds pass only if all their
		// children do.
		if (!(e.isLiteral() || e instanceof LogicalExpression || e instanceof ComparisonExpression || e instanceof Predicate
				|| e instanceof ParenthesizedExpression || e instanceof OperatorExpression || e instanceof FunctionExpression)) {
			return false;
		}
		for (TranslatedExpression c : ExprEvaluator.children(e)) {
			if (!havingReadsOutput(c, reducers, labels, texts)) {
				return false;
			}
		}
		return true;
	}

	private static boolean containsText(List<String> list, String text) {
		for (String s : list) {
			if (StringMatcher.sameText(s, text)) {
				return true;
			}
		}
		return false;
	}
}
