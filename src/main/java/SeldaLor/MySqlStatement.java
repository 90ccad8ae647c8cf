package SeldaLor;

/**
 * The base of the MySQL client and administration statements: each keeps its SQL text, which is
 * how it is written back.
 */
public abstract class MySqlStatement extends BaseElement {
	protected String statementText = "";

	protected MySqlStatement(Options options) {
		super(options);
	}

	public String getStatementText() {
		return statementText;
	}

	/** Records the text from the given token index to the current one, after the given prefix. */
	protected void finish(TokenReader reader, int start, String prefix) {
		String rest = reader.textFrom(start);
		// With no prefix the text stands alone. An empty rest gives the prefix alone, with no
		// trailing space. Prefix "SHOW" and rest "TABLES" give "SHOW TABLES".
		statementText = prefix == null ? rest : rest.isEmpty() ? prefix : prefix + " " + rest;
	}

	/** Reads 'user'[@'host'] or user@host into {user, host}; the host defaults to %. */
	static String[] parseUser(TokenReader reader) throws Exception {
		Token u = reader.consume();
		// A string token is taken as a user name as well as a name token.
		if (!u.isName() && u.type != TokenType.Str) {
			throw reader.error(MessageFormatter.format("Expected a user name but found '{0}'.", u.text));
		}
		String host = "%";
		Token t = reader.current();
		// With a separate '@' token, the host is the value of the token after it.
		if (t.isName() && t.text.equals("@")) {
			reader.consume();
			host = reader.consume().value;
		} else if (t.isName() && t.text.startsWith("@") && !t.quoted) {
			reader.consume();
			host = t.text.substring(1);
		}
		return new String[] { u.value, host };
	}

	/** Skips the remaining tokens of the statement. */
	static void skipRest(TokenReader reader) {
		while (!reader.isAtEnd()) {
			reader.consume();
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		statementText = ((MySqlStatement) src).statementText;
	}
}
