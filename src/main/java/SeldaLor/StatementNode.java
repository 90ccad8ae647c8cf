package SeldaLor;

/**
 * A named node of a query template (Table, JoinTable, Query, InsertSelect, ...): the statement it
 * stands for (its source), the key column names of its table, and for a query its sort keys and
 * row window. Its columns and text are those of its source.
 */
public class StatementNode extends BaseElement implements SortedQuery {
	private BaseElement source;
	private CacheMap<SortKey> sortKeys = new CacheMap<>();
	private int limit = -1;
	private int offset = -1;

	protected StatementNode(Options options) {
		super(options);
	}

	/** A node over the source; a query source gives its ORDER BY keys, LIMIT and OFFSET. */
	public StatementNode(BaseElement source) {
		super(source == null ? null : source.getOptions());
		this.source = source;
		if (source != null) {
			setIndexNames(source.getIndexNames());
		}
		if (source instanceof QueryStatement) {
			QueryStatement q = (QueryStatement) source;
			for (SortItem s : q.getOrderBy()) {
				sortKeys.add(new SortKey(s));
			}
			limit = intOf(q.getLimit());
			offset = intOf(q.getOffset());
		}
	}

	private static int intOf(TranslatedExpression e) {
		try {
			return e == null ? -1 : e.evaluate().asInt(-1);
		} catch (InfoException ex) {
			return -1;
		}
	}

	public BaseElement getSource() {
		return source;
	}

	@Override
	public CacheMap<CacheEntry> getColumns() {
		return source != null ? source.getColumns() : super.getColumns();
	}

	@Override
	public TranslatedExpression getCriteria() {
		return source != null ? source.getCriteria() : null;
	}

	@Override
	public String getText() {
		return source != null ? source.getText() : null;
	}

	@Override
	public CacheMap<SortKey> getSortKeys() {
		return sortKeys;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		StatementNode n = (StatementNode) src;
		source = n.source == null ? null : (BaseElement) n.source.clone();
		sortKeys = (CacheMap<SortKey>) n.sortKeys.clone();
		limit = n.limit;
		offset = n.offset;
	}
}
