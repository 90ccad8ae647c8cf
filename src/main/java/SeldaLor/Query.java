package SeldaLor;

/**
 * A query as it was sent: its SQL text and the statement parsed from it.
 */
public class Query {
	private final String queryText;
	private final BaseElement element;

	public Query(String queryText, BaseElement element) {
		this.queryText = queryText;
		this.element = element;
	}

	/** Parses the text as one statement. */
	public static Query parse(String queryText) throws Exception {
		// The text is kept as given next to the element parsed from it. Any parse failure from
		// SqlSource.fromSql reaches the caller unchanged.
		return new Query(queryText, SqlSource.fromSql(queryText).getBaseElement());
	}

	public String getQueryText() {
		return queryText;
	}

	public BaseElement getElement() {
		return element;
	}
}
