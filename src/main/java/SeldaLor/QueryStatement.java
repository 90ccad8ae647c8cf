/*
 * Holds the clauses of one SELECT as mutable fields that parsers set and rewrite passes change in
 * place. A UNION is a chain in which each statement points to the next query, with the ALL flag
 * stored beside it. resolveName looks for a FROM item by alias or table name and then asks the
 * enclosing statement. accept sends a visitor through the statement and then its clauses, ending
 * with the union. copyFrom fills a clone by passing each clause through TranslatedExpression.copy.
 */
package SeldaLor;

/**
 * A SELECT: [TOP n] [DISTINCT] select list, FROM items with their joins, WHERE, GROUP BY, HAVING,
 * ORDER BY, LIMIT/OFFSET, and a following UNION [ALL] query.
 */
public class QueryStatement extends BaseElement implements QueryTree, QueryElement, CompositeNode, LimitElement {
	protected boolean distinct;
	/**
	 * Kept as an expression, not as a number.
	 */
	protected TranslatedExpression top;
	protected ExpressionList<Expression> selectList = new ExpressionList<>();
	/**
	 * FROM items in written order, each carrying its join condition; getTable returns the first,
	 * or null when there are none.
	 */
	protected CacheMap<QualifiedName> tables = new CacheMap<>();
	protected TranslatedExpression criteria;
	protected CacheMap<TranslatedExpression> groupBy = new CacheMap<>();
	/**
	 * HAVING is kept wrapped as a Predicate.
	 */
	protected Predicate having;
	protected CacheMap<SortItem> orderBy = new CacheMap<>();
	protected TranslatedExpression limit;
	protected TranslatedExpression offset;
	protected QueryStatement union;
	protected boolean unionAll;

	public QueryStatement(Options options) {
		super(options);
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public TranslatedExpression getTop() {
		return top;
	}

	public void setTop(TranslatedExpression top) {
		this.top = top;
	}

	@Override
	public ExpressionList<Expression> getSelectList() {
		return selectList;
	}

	/** The items of the select list, as the query's columns. */
	@Override
	public CacheMap<CacheEntry> getColumns() {
		// A new map on each call: adding or removing entries in it leaves selectList as it is.
		CacheMap<CacheEntry> columns = new CacheMap<>();
		columns.addAll(selectList);
		return columns;
	}

	public void setSelectList(ExpressionList<Expression> selectList) {
		this.selectList = selectList;
	}

	public CacheMap<QualifiedName> getTables() {
		return tables;
	}

	@Override
	public QualifiedName getTable() {
		return tables.isEmpty() ? null : tables.get(0);
	}

	@Override
	public TranslatedExpression getCriteria() {
		return criteria;
	}

	public void setWhere(TranslatedExpression criteria) {
		this.criteria = criteria;
	}

	public CacheMap<TranslatedExpression> getGroupBy() {
		return groupBy;
	}

	public Predicate getHaving() {
		return having;
	}

	public void setHaving(Predicate having) {
		this.having = having;
	}

	public CacheMap<SortItem> getOrderBy() {
		return orderBy;
	}

	/** The ORDER BY items as sort criteria (expression text and direction). */
	public CacheMap<SortCriterion> getSortCriteria() {
		// Built anew on each call from the current ORDER BY items.
		CacheMap<SortCriterion> list = new CacheMap<>();
		for (SortItem s : orderBy) {
			list.add(new SortCriterion(s));
		}
		return list;
	}

	public TranslatedExpression getLimit() {
		return limit;
	}

	public void setLimit(TranslatedExpression limit) {
		this.limit = limit;
	}

	public TranslatedExpression getOffset() {
		return offset;
	}

	public void setOffset(TranslatedExpression offset) {
		this.offset = offset;
	}

	public QueryStatement getUnion() {
		return union;
	}

	public boolean isUnionAll() {
		return unionAll;
	}

	/**
	 * Sets both together, so the ALL flag always belongs to the query it joins.
	 */
	public void setUnion(QueryStatement union, boolean all) {
		this.union = union;
		this.unionAll = all;
	}

	/** Resolves a table name or alias among the FROM items, then in the enclosing statements. */
	@Override
	public QualifiedName resolveName(String name) {
		for (QualifiedName t : tables) {
			// Compares ignoring case, and the first FROM item whose alias or table name matches
			// wins; a null name matches nothing here.
			if (name != null && (name.equalsIgnoreCase(t.getAlias()) || name.equalsIgnoreCase(t.getTableName()))) {
				return t;
			}
		}
		// Unmatched names go to the enclosing statement, so a sub-query can refer to the tables of
		// an outer query.
		return parent != null ? parent.resolveName(name) : null;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		// The visitor sees the statement before its parts, then the select list, FROM, WHERE,
		// GROUP BY, HAVING, the ORDER BY expressions and the union, in that order.
		v.visit(this);
		for (Expression e : selectList) {
			e.accept(v);
		}
		for (QualifiedName t : tables) {
			t.accept(v);
		}
		if (criteria != null) {
			criteria.accept(v);
		}
		for (TranslatedExpression g : groupBy) {
			g.accept(v);
		}
		if (having != null) {
			having.accept(v);
		}
		for (SortItem s : orderBy) {
			s.getExpression().accept(v);
		}
		if (union != null) {
			union.accept(v);
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		// src must be a QueryStatement, or the cast throws.
		QueryStatement q = (QueryStatement) src;
		distinct = q.distinct;
		top = TranslatedExpression.copy(q.top);
		selectList = TranslatedExpression.copy(q.selectList);
		tables = TranslatedExpression.copy(q.tables);
		criteria = TranslatedExpression.copy(q.criteria);
		groupBy = TranslatedExpression.copy(q.groupBy);
		having = TranslatedExpression.copy(q.having);
		orderBy = TranslatedExpression.copy(q.orderBy);
		limit = TranslatedExpression.copy(q.limit);
		offset = TranslatedExpression.copy(q.offset);
		// The union chain goes through the same copy call as every other clause.
		union = TranslatedExpression.copy(q.union);
		unionAll = q.unionAll;
	}
}
