package SeldaLor;

import java.util.Hashtable;

/**
 * Builds the select list of the outer query of a split (see QueryRewriter.partitionSelectList).
 */
public final class SelectListRewriter {
	private SelectListRewriter() {
	}

	/**
	 * With reducers: each computed item of the inner query, an aggregate under its alias, becomes
	 * the reducer over that column of the derived table (COUNT is summed), under the same alias.
	 * Without reducers: the select list of the original query, each item read by its alias from the
	 * derived table and labelled as the original item.
	 */
	@SuppressWarnings("rawtypes")
	public static CacheMap<TranslatedExpression> rewrite(ParsedQuery query, CacheMap items, QualifiedName source,
			CacheMap outerGroups, CacheMap innerGroups, Hashtable reducers, CacheMap<CacheEntry> orderBy) {
		CacheMap<TranslatedExpression> out = new CacheMap<>();
		if (reducers != null) {
			for (Object o : items) {
				Expression item = (Expression) o;
				CacheMap<TranslatedExpression> args = new CacheMap<>();
				args.add(new ColumnReference(source, item.getAlias()));
				FunctionExpression reduced = new FunctionExpression((String) reducers.get(item.getName().toUpperCase()), args);
				reduced.setAlias(item.getAlias());
				out.add(reduced);
			}
			return out;
		}
		ExpressionList<Expression> original = query.getRoot().getSelectList();
		for (int k = 0; k < original.size(); k++) {
			ColumnReference ref = new ColumnReference(source, QueryRewriter.aliasOf(original.get(k), k));
			ref.setAlias(QueryRewriter.labelOf(original.get(k)));
			out.add(ref);
		}
		return out;
	}
}
