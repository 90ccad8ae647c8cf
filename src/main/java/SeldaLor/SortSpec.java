package SeldaLor;

/**
 * An ORDER BY item with its NULL ordering and collation, as the resolving passes rebuild it.
 */
public class SortSpec extends SortItem {
	private final Object nullOrder;
	private final Object collation;

	/**
	 * The NULL ordering and the collation are kept as given and are not checked.
	 */
	public SortSpec(TranslatedExpression expression, boolean descending, Object nullOrder, Object collation) {
		super(expression, descending);
		this.nullOrder = nullOrder;
		this.collation = collation;
	}

	public Object getNullOrder() {
		return nullOrder;
	}

	public Object getCollation() {
		return collation;
	}

	@Override
	public Object clone() {
		// This overrides SortItem.clone so the copy keeps its NULL ordering and collation; those
		// two objects are shared by both copies.
		return new SortSpec((TranslatedExpression) getExpression().clone(), isDescending(), nullOrder, collation);
	}
}
