package SeldaLor;

/**
 * A UNION seen as two queries: the first select (left) and the queries united with it (right, itself
 * a union when there are more), with the ORDER BY, LIMIT and OFFSET that apply to the whole union
 * (the parser leaves them on the last select).
 */
public class UnionQuery extends BaseElement implements ManagedQuery, CompoundElement {
	private BaseReference left;
	private BaseReference right;
	private boolean all;
	private BaseList<SortSpec> orderBy = new BaseList<>();
	private TranslatedExpression limit;
	private TranslatedExpression offset;

	protected UnionQuery(Options options) {
		super(options);
	}

	/** The union a select heads; the select must have a united query. */
	public UnionQuery(QueryStatement first) {
		super(first.getOptions());
		QueryStatement last = first;
		// Walk to the last select. Its ORDER BY, LIMIT and OFFSET apply to the whole union.
		while (last.getUnion() != null) {
			last = last.getUnion();
		}
		for (SortItem s : last.getOrderBy()) {
			orderBy.add(new SortSpec(s.getExpression(), s.isDescending(), null, null));
		}
		limit = last.getLimit();
		offset = last.getOffset();
		// Work on a clone, so unlinking the head below leaves first's union link untouched.
		QueryStatement head = (QueryStatement) first.clone();
		QueryStatement rest = head.getUnion();
		// This ALL flag is the one between the first select and the rest of the chain.
		all = head.isUnionAll();
		// Cut the head off, so left is a single select and right holds the remaining chain.
		// Without a united query, right wraps null.
		head.setUnion(null, false);
		left = BaseReference.of(head);
		right = BaseReference.of(rest);
	}

	public BaseReference getLeft() {
		return left;
	}

	public BaseReference getRight() {
		return right;
	}

	public boolean isAll() {
		return all;
	}

	public BaseList<SortSpec> getOrderBy() {
		return orderBy;
	}

	public TranslatedExpression getLimit() {
		return limit;
	}

	public TranslatedExpression getOffset() {
		return offset;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		UnionQuery u = (UnionQuery) src;
		left = TranslatedExpression.copy(u.left);
		right = TranslatedExpression.copy(u.right);
		all = u.all;
		orderBy = TranslatedExpression.copy(u.orderBy);
		limit = TranslatedExpression.copy(u.limit);
		offset = TranslatedExpression.copy(u.offset);
	}
}
