package SeldaLor;

import java.util.Hashtable;

/**
 * Moves the HAVING of a split query (see QueryRewriter.partitionSelectList) onto the outer query:
 * each aggregate becomes a computed item of the inner query under a generated alias, read back
 * through its reducer (with reducers) or as a column of the derived table (without); columns of the
 * select list are read from the derived table by their alias.
 */
public class HavingRewriter extends QueryRewriter {
	private final ParsedQuery original;
	private final QualifiedName source;
	private final DerivedSelect inner;
	private final Hashtable<String, String> reducers;

	private HavingRewriter(ParsedQuery original, QualifiedName source, Hashtable<String, String> reducers) {
		this.original = original;
		this.source = source;
		// source must wrap a DerivedSelect; any other subquery fails the cast here.
		this.inner = (DerivedSelect) source.getSubquery();
		this.reducers = reducers;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Predicate rewrite(ParsedQuery query, Predicate having, QualifiedName source, CacheMap outerGroups,
			CacheMap innerGroups, Hashtable reducers, CacheMap<CacheEntry> orderBy) throws Exception {
		// When the condition rewrites to null, no HAVING predicate is returned.
		TranslatedExpression r = new HavingRewriter(query, source, reducers).rewriteValue(having.getCondition());
		return r == null ? null : new Predicate(r);
	}

	@Override
	protected Expression rewriteSelectable(Expression e) throws Exception {
		if (e instanceof FunctionExpression && FunctionRegistry.isAggregate(e.getName())) {
			// The aggregate is cloned before its alias is set, so the expression being rewritten
			// keeps its own alias.
			Expression item = (Expression) e.clone();
			// The suffix is the inner select list's size before the add, e.g. h3 for a fourth
			// item, so each added aggregate gets a new alias.
			item.setAlias(GENERATED_ALIAS + "h" + inner.getItems().size());
			inner.getItems().add(item);
			ColumnReference ref = new ColumnReference(source, item.getAlias());
			if (reducers == null) {
				return ref;
			}
			CacheMap<TranslatedExpression> args = new CacheMap<>();
			args.add(ref);
			// The reducer is found by the aggregate's upper-cased name and applied to the inner
			// column.
			return new FunctionExpression(reducers.get(e.getName().toUpperCase()), args);
		}
		if (e instanceof ColumnAssignment) {
			if (reducers == null) {
				return new ColumnReference(source, ((ColumnAssignment) e).getColumnName());
			}
			ExpressionList<Expression> items = original.getRoot().getSelectList();
			// An unqualified column that matches a select-list alias is left as it is.
			for (int k = 0; k < items.size(); k++) {
				if (StringMatcher.sameText(items.get(k).getAlias(), ((ColumnAssignment) e).getColumnName())
						&& ((ColumnAssignment) e).getTableName() == null) {
					return e;
				}
			}
			// Otherwise a select item with the same text or label is read from the derived table
			// under that item's alias.
			for (int k = 0; k < items.size(); k++) {
				if (StringMatcher.sameText(String.valueOf(items.get(k)), String.valueOf(e))
						|| StringMatcher.sameText(labelOf(items.get(k)), ((ColumnAssignment) e).getColumnName())) {
					return new ColumnReference(source, aliasOf(items.get(k), k));
				}
			}
			// A column matching no select item is left unchanged.
			return e;
		}
		return super.rewriteSelectable(e);
	}
}
