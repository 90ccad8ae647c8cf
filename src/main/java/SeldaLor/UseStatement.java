/*
 * Parses USE followed by exactly one database name, given as a name token or a string token, and
 * keeps that token's value.
 */
package SeldaLor;

/**
 * USE database.
 */
public class UseStatement extends MySqlStatement {
	private String databaseName;

	public UseStatement(Options options) {
		super(options);
	}

	public UseStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		int start = reader.mark();
		reader.expect("USE");
		Token t = reader.consume();
		// Any other token, such as a number, stops the parse with the text that was found.
		if (!t.isName() && t.type != TokenType.Str) {
			throw reader.error(MessageFormatter.format("Expected a database name but found '{0}'.", t.text));
		}
		databaseName = t.value;
		finish(reader, start, null);
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		databaseName = ((UseStatement) src).databaseName;
	}
}
