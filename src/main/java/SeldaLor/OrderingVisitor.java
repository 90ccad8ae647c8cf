package SeldaLor;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces ORDER BY positions of a select with the select item they name (its alias when it has
 * one), so the passes after it see what is sorted on; a position outside the select list is an
 * error. The queries of a UNION keep their positions: they sort the union's rows; so do selects
 * with a *.
 */
public class OrderingVisitor implements Visitor {
	private final QueryRewriter parent;
	private final List<Exception> errors;
	private final Catalog catalog;
	/**
	 * Branches are matched by identity, so two selects that are equal but distinct objects are
	 * kept apart.
	 */
	private final Map<QueryStatement, Boolean> unionBranches = new IdentityHashMap<>();

	public OrderingVisitor(QueryRewriter parent, List<Exception> errors, Catalog catalog) {
		this.parent = parent;
		this.errors = errors;
		this.catalog = catalog;
	}

	@Override
	public void visit(BaseElement node) throws InfoException {
		if (!(node instanceof QueryStatement) || unionBranches.containsKey(node)) {
			return;
		}
		QueryStatement q = (QueryStatement) node;
		if (q.getUnion() != null) {
			// Every branch after the first is marked so a later visit skips it. The first query
			// returns here too, keeping its positions for the union's rows.
			for (QueryStatement b = q.getUnion(); b != null; b = b.getUnion()) {
				unionBranches.put(b, Boolean.TRUE);
			}
			return;
		}
		for (Expression e : q.getSelectList()) {
			if (e instanceof WildcardColumn) {
				// positions count the columns a * stands for: they are read once the * is expanded
				return;
			}
		}
		CacheMap<SortItem> sort = q.getOrderBy();
		for (int i = 0; i < sort.size(); i++) {
			TranslatedExpression e = sort.get(i).getExpression();
			// Only number literals are positions. A string literal or any other expression is left
			// as it is.
			if (!(e instanceof TypedLiteral) || ((TypedLiteral) e).getType() != DataType.NUMBER) {
				continue;
			}
			// With SELECT a, b, the clause ORDER BY 2 sorts on b. ORDER BY 0 or 3 is an error.
			int pos = ValueConverter.toInt(((TypedLiteral) e).asString("0"), 0);
			if (pos < 1 || pos > q.getSelectList().size()) {
				errors.add(ErrorFactory.create("QueryException", "ORDER BY position {0} is not in the select list.", pos));
				// The error is collected, not thrown, so the remaining sort items are still
				// rewritten.
				continue;
			}
			Expression item = q.getSelectList().get(pos - 1);
			// An aliased item is sorted by its alias. Otherwise a clone is used, so the select
			// list and ORDER BY share no nodes.
			TranslatedExpression target = item.hasAlias() ? new ColumnReference(item.getAlias(), item.getAlias(), null)
					: item instanceof ExpressionEntry ? (TranslatedExpression) ((ExpressionEntry) item).getExpression().clone()
							: (TranslatedExpression) item.clone();
			// The sort direction of the original item is kept.
			sort.set(i, new SortItem(target, sort.get(i).isDescending()));
		}
	}

	@Override
	public void visit(CacheEntry ce) {
	}

	@Override
	public void visit(QualifiedName name) {
	}

	@Override
	public void visit(SqlTranslator ste) {
	}
}
