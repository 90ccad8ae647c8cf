package SeldaLor;

/**
 * A statement with its SQL text, its parse and its type, as handed to an executor.
 */
public class SqlStatement extends BaseElement {
	private String sql;
	private ParsedStatement parsed;
	private StatementType type;

	public SqlStatement(Options options) {
		super(options);
	}

	public SqlStatement(String sql, ParsedStatement parsed, StatementType type) {
		// The element takes the options of the parsed statement, or none when there is no parse.
		super(parsed != null && parsed.getStatement() != null ? parsed.getStatement().getOptions() : null);
		this.sql = sql;
		this.parsed = parsed;
		this.type = type;
	}

	public String getSql() {
		return sql;
	}

	public ParsedStatement getParsed() {
		return parsed;
	}

	public StatementType getType() {
		return type;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		// src must be a SqlStatement. The parse and the type are shared with it, not copied.
		SqlStatement s = (SqlStatement) src;
		sql = s.sql;
		parsed = s.parsed;
		type = s.type;
	}
}
