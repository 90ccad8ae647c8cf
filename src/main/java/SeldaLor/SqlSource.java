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

	private SqlSource(String text, BaseElement element, Exception error) {
		this.text = text;
		this.element = element;
		this.error = error;
	}

	/** Parses one statement; a parse error fails here. */
	public static SqlSource fromSql(String sql) throws Exception {
		Command[] commands = Command.parse(sql, SqlContext.getDefault());
		if (commands.length != 1) {
			throw ErrorFactory.create("QueryException", "Expected one statement but found {0}.", commands.length);
		}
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

	public SqlKind getKind() {
		return SqlKind.of(element);
	}
}
