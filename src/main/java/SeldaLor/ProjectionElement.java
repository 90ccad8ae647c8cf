package SeldaLor;

/**
 * The projection of a query (the fields of its select list) as a tree a validation pass walks:
 * a single field, or a pair of a field and the fields after it.
 */
public abstract class ProjectionElement extends BaseElement {

	protected ProjectionElement(Options options) {
		super(options);
	}

	/** The projection of the query's own select list, or null when the list is empty. */
	public static ProjectionElement of(QueryStatement query) {
		ExpressionList<Expression> items = query.getSelectList();
		ProjectionElement result = null;
		// Built from the end so the chain nests to the right: fields a, b, c give Pair(a, Pair(b,
		// c)).
		for (int i = items.size() - 1; i >= 0; i--) {
			NamedField field = new NamedField(query.getOptions(), items.get(i));
			result = result == null ? field : new ProjectionPair(query.getOptions(), field, result);
		}
		return result;
	}
}
