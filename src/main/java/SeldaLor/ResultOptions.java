package SeldaLor;

/** LIMIT and OFFSET a processed query applies to its rows. */
public class ResultOptions {
	/**
	 * Both fields stay null until they are set, as for a query with no LIMIT or OFFSET.
	 */
	private TranslatedExpression limit;
	private TranslatedExpression offset;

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
}
