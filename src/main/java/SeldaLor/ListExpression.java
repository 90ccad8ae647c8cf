package SeldaLor;

/**
 * A parenthesized list of expressions: the values of IN (a, b, c).
 */
public class ListExpression extends TranslatedExpression {
	private CacheMap<TranslatedExpression> items;

	public ListExpression(CacheMap<TranslatedExpression> items) {
		this.items = items;
	}

	public CacheMap<TranslatedExpression> getItems() {
		return items;
	}

	@Override
	protected void copyChildren() {
		// The items are replaced by copy(items) when this expression is copied.
		items = copy(items);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		// The items are visited in the map's iteration order.
		for (TranslatedExpression e : items) {
			e.accept(v);
		}
	}
}
