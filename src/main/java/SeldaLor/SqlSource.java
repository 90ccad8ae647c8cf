package SeldaLor;

/**
 * The statement of an engine command: SQL text with its parse, or a statement the engine built
 * (which has no text of its own).
 */
public class SqlSource {
	private final String text;
	private final BaseElement element;
	private final Exception error;

	public SqlSource(BaseElement element) {
		this(null, element, null);
	}

	protected SqlSource(String text, BaseElement element, Exception error) {
		this.text = text;
		this.element = element;
		this.error = error;
	}

	/** Parses one statement; a parse error fails here. */
	public static SqlSource fromSql(String sql) throws Exception {
		// The text is parsed with the default options.
		Command[] commands = Command.parse(sql, SqlContext.getDefault());
		// Text with no statement or with several statements fails here; two statements, for
		// example, give "found 2".
		if (commands.length != 1) {
			throw ErrorFactory.create("QueryException", "Expected one statement but found {0}.", commands.length);
		}
		// A parse error of the one statement is thrown as it is, unwrapped.
		if (commands[0].getError() != null) {
			throw commands[0].getError();
		}
		return new SqlSource(sql, commands[0].getStatement(), null);
	}

	/** The SQL text, or null for a statement the engine built. */
	public String getText() {
		return text;
	}

	public BaseElement getBaseElement() {
		return element;
	}

	public Exception getError() {
		return error;
	}

	/**
	 * A statement source over SQL text that is kept and sent as written (e.g. to a source that
	 * runs its own dialect): the parse is attached when the text parses as one statement, else
	 * the parse error stays with the source instead of being thrown.
	 */
	public static SqlSource fromText(String sql) {
		Command[] commands = Command.parse(sql, SqlContext.getDefault());
		if (commands.length != 1) {
			// When the statement count is wrong, no element is kept, not even the first statement.
			return new SqlSource(sql, null, ErrorFactory.create("QueryException", "Expected one statement but found {0}.", commands.length));
		}
		// The statement is kept alongside its error when the parser gave both.
		return new SqlSource(sql, commands[0].getStatement(), commands[0].getError());
	}

	/** The table the statement reads and the columns it asks for; null when there is no parse. */
	public FromClause getFrom() {
		// A new FromClause is made on each call.
		return element == null ? null : new FromClause(element);
	}

	public SqlKind getKind() {
		return SqlKind.of(element);
	}
}
