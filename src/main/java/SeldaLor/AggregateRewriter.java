package SeldaLor;

import java.util.Hashtable;
import java.util.List;

/**
 * 
 * Implements rewrites for grouping clauses with aggregate functions in the
 * select.
 * 
 */
class AggregateRewriter extends QueryRewriter {

	public AggregateRewriter(ParsedQuery query) {
		super(query);
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	/**
	 * Returns null when partitionSelectList rejects the select list. On the second pass, with no
	 * reducers, the having clause becomes the outer where clause.
	 */
	private static DerivedSelect buildAggregateSelect(
			ParsedQuery query, BaseReference select, boolean firstPass)
			throws Exception {

		// Save the having clause to be applied to the outer query
		Predicate having = select.getHaving();

		DerivedSelect outerSelect = new DerivedSelect(select);
		DerivedSelect innerSelect = new DerivedSelect(select);

		// The inner query keeps the where clause, the outer query gets the
		// having clause.
		innerSelect.setLimit((TranslatedExpression) null);
		innerSelect.setOffset((TranslatedExpression) null);
		innerSelect.setHaving((Predicate) null);
		outerSelect.setWhere((Predicate) null);
		outerSelect.setHaving((Predicate) null);

		String alias = select.getAlias();
		String sourceName = select.getSource().getName();
		QualifiedName tcol = new QualifiedName(innerSelect, alias, sourceName);
		// The outer query selects from the inner one.
		outerSelect.addTable(tcol);

		CacheMap selectA = innerSelect.getColumns();
		CacheMap fromA = new CacheMap<QualifiedName>();
		outerSelect.setGroupBy(fromA);

		CacheMap groupings = new CacheMap();
		innerSelect.setGroupBy(groupings);

		Hashtable aggregateReducers = null;

		if (firstPass)
			aggregateReducers = AGGREGATE_FUNCTIONS;

		if (!partitionSelectList(query, selectA, tcol, fromA, groupings,
				aggregateReducers, outerSelect.getOrderByColumns()))
			return null;

		outerSelect.setItems(SelectListRewriter.rewrite(query, innerSelect.getItems(), tcol, fromA,
				groupings, aggregateReducers, outerSelect.getOrderByColumns()));

		if (firstPass) {
			CacheMap columns = innerSelect.getSelectItems();
			CacheMap outerItems = new CacheMap();
			for (TranslatedExpression node : (CacheMap<TranslatedExpression>) columns) {

				// Don't touch junctions/criterions
				if (!(node instanceof CacheEntry)) {
					outerItems.add(node);
					continue;
				}

				boolean grouped = false;
				boolean groupsAll = false;
				CacheEntry entry = (CacheEntry) node;
				for (CacheEntry grp : (CacheMap<CacheEntry>) groupings) {
					// An item that matches no grouping alias is added to the inner grouping,
					// unless the grouping holds "*", and is referenced by alias from the outer
					// select.
					if (!grouped && StringMatcher.sameText(grp.getAlias(), entry.getName())) {
						grouped = true;
					}
					if (!groupsAll && StringMatcher.sameText(grp.getName(), "*")) {
						groupsAll = true;
					}
				}
				if (!grouped) {
					// Make sure that the column is part of the grouping.
					if (!groupsAll) {
						groupings.add((CacheEntry) entry.clone());
					}
					outerItems.add(new AliasReference(entry.getAlias()));
					continue;
				}
				outerItems.add(entry);
			}
			outerSelect.setSelectItems(outerItems, innerSelect.isDistinct());
		} else {
			outerSelect.setSelectItems(new CacheMap<TranslatedExpression>(), false);
		}
		if (having == null) {
			return outerSelect;
		}

		Predicate rewrittenHaving = HavingRewriter.rewrite(query, having,
				tcol, fromA, groupings, aggregateReducers, outerSelect.getOrderByColumns());

		if (firstPass)
			outerSelect.setHaving(rewrittenHaving);
		else
			outerSelect.setWhere(rewrittenHaving);

		return outerSelect;
	}

	@Override
	protected QueryStatement rewriteQuery(ParsedQuery query)
			throws Exception {

		// The root must be a select.
		BaseElement root = query.getRoot();
		if (!(root instanceof BaseReference))
			return null;

		if (root instanceof DerivedSelect) {
			// Rewriter does not handle nested selects;
			return null;
		}

		// Check if there are no grouping clauses
		List grpClause = query.getClauses(ClauseType.Grouping);
		if (grpClause == null || grpClause.size() == 0)
			return super.rewriteQuery(query);

		// Check whether group by columns are projected in the select
		for (Object item : grpClause) {
			// Any grouping clause that is not PROJECTED falls back to the base rewrite.
			if (item != GroupingState.PROJECTED)
				return super.rewriteQuery(query);
		}

		DerivedSelect select = null;

		BaseReference innerQuery = (BaseReference) root;

		// Only a single plain table is handled
		CacheMap nodes = innerQuery.getTables();
		QualifiedName tname = nodes.size() > 0 ? 
								(QualifiedName)nodes.get(0) : null;

		// Only a single table that is not derived is rewritten. Joins and subqueries return null.
		if (nodes.size() > 1 || tname == null || tname.isDerived())
			return null;

		select = buildAggregateSelect(query, innerQuery, true);
		// not effected
		if (select == null)
			return null;

		// A second pass is needed for a having clause or for select items.
		if (innerQuery.getHaving() != null || innerQuery.getItems().size() > 0)
			select = buildAggregateSelect(query, select, false);
		if (select == null)
			return null;

		CacheMap finalOrderBy = new CacheMap();

		// Only order-by columns whose alias has the generated prefix are kept. All others are
		// dropped.
		for (CacheEntry orderByCol : select.getOrderByColumns()) {
			if (orderByCol.getAlias() != null
					&& orderByCol.getAlias().startsWith("HPC0123456789"))
				finalOrderBy.add(orderByCol);
		}
		select.getOrderByColumns().clear();
		select.getOrderByColumns().addAll(finalOrderBy);
		return select;
	}

	// Maps each aggregate function to the function that combines its partial
	// results.
	private static Hashtable<String, String> AGGREGATE_FUNCTIONS = new Hashtable<String, String>();

	static {
		AGGREGATE_FUNCTIONS.put("COUNT", "SUM");
		AGGREGATE_FUNCTIONS.put("SUM", "SUM");
		AGGREGATE_FUNCTIONS.put("MIN", "MIN");
		AGGREGATE_FUNCTIONS.put("MAX", "MAX");
	}

}
