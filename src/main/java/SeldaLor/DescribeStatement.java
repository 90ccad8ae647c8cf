package SeldaLor;

/**
 * DESCRIBE|DESC|EXPLAIN table [column], or EXPLAIN followed by a statement.
 */
public class DescribeStatement extends MySqlStatement implements SchemaQuery {
	private String column;
	private BaseElement explained;

	public DescribeStatement(Options options) {
		super(options);
	}

	public DescribeStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		int start = reader.mark();
		// This skips the DESCRIBE, DESC or EXPLAIN keyword itself.
		reader.consume();
		Token t = reader.current();
		// Only these four keywords start an explained statement; anything else is read as a table
		// name.
		if (t.isKeyword("SELECT") || t.isKeyword("UPDATE") || t.isKeyword("DELETE") || t.isKeyword("INSERT")) {
			explained = StatementParser.parseStandard(reader, options);
		} else {
			String[] names = TableNameParser.parse(reader, options);
			// names holds catalog, schema and table, in that order.
			tableName = names[2];
			qualifiedName = new QualifiedName(names[0], names[1], names[2]);
			// An optional column may follow, given as a name or as a string literal.
			if (reader.current().isName() || reader.current().type == TokenType.Str) {
				column = reader.consume().value;
			}
		}
		finish(reader, start, null);
	}

	/** DESCRIBE lists columns, as SHOW COLUMNS does. */
	@Override
	public int getKind() {
		return ShowStatement.COLUMNS;
	}

	/** The column asked about, or null for all. */
	public String getColumn() {
		return column;
	}

	/** The statement of EXPLAIN statement, or null. */
	public BaseElement getExplained() {
		return explained;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		// src must be a DescribeStatement. The explained statement is shared, not cloned.
		column = ((DescribeStatement) src).column;
		explained = ((DescribeStatement) src).explained;
	}
}
