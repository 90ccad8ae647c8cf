package SeldaLor;

/**
 * The query of a statement (BaseStatement): its text, its parse as a ParsedQuery, and what kind
 * of query it is. As a statement source it gives the engine its text and its statement element.
 */
public class SqlQuery extends SqlSource {
	private final ParsedQuery parsed;
	private final QueryType type;

	/**
	 * The parse is a ParsedQuery, or the statement element it is the parse of (wrapped in one);
	 * null for text that is not parsed.
	 */
	public SqlQuery(String text, Object parsed, QueryType type) {
		super(text, elementOf(parsed), null);
		this.parsed = parsed instanceof ParsedQuery ? (ParsedQuery) parsed
				: parsed instanceof BaseElement ? new ParsedQuery((BaseElement) parsed) : null;
		this.type = type;
	}

	private SqlQuery(String text, BaseElement element, Exception error) {
		super(text, element, error);
		this.parsed = element == null ? null : new ParsedQuery(element);
		this.type = element instanceof CacheQuery ? QueryType.CACHE : element instanceof QueryStatement ? QueryType.SELECT : QueryType.UNPARSED;
	}

	private static BaseElement elementOf(Object parsed) {
		return parsed instanceof ParsedQuery ? ((ParsedQuery) parsed).getStatement() : parsed instanceof BaseElement ? (BaseElement) parsed : null;
	}

	/** The text with its parse; a text that does not parse keeps the error and has no parse. */
	public static SqlQuery fromText(String sql) {
		SqlSource s = SqlSource.fromText(sql);
		return new SqlQuery(sql, s.getError() == null ? s.getBaseElement() : null, s.getError());
	}

	/** The parse, or null when the text was not parsed (or did not parse). */
	public ParsedQuery getParsed() {
		return parsed;
	}

	public QueryType getType() {
		return type;
	}
}
