/*
 * Turns the tokens of one SQL statement into a statement element. parse rejects empty input, lets
 * the options' dialect hook try first, falls back to parseStandard, and then fails if any token is
 * left unread. parseStandard picks a statement class from the current token and, for CREATE, DROP
 * and ALTER, from the token after it.
 */
package SeldaLor;

/**
 * The base statement parser: it lets the dialect's parseStatement hook try first, then parses
 * standard SQL by its first keyword, and requires the statement to end there.
 */
public final class StatementParser {
	private StatementParser() {
	}

	public static BaseElement parse(TokenReader reader, Options options) throws Exception {
		if (reader.isAtEnd()) {
			throw reader.error(MessageFormatter.format("Empty statement."));
		}
		// Null options skip the dialect hook; a null result from the hook means it did not take
		// the statement, so standard parsing runs.
		BaseElement statement = options != null ? options.parseStatement(reader) : null;
		if (statement == null) {
			statement = parseStandard(reader, options);
		}
		// Anything the chosen parser left unread is an error, so one call accepts exactly one
		// statement.
		if (!reader.isAtEnd()) {
			throw reader.error(MessageFormatter.format("Unexpected token encountered: [{0}].", reader.current().text));
		}
		return statement;
	}

	public static BaseElement parseStandard(TokenReader reader, Options options) throws Exception {
		Token t = reader.current();
		Token n = reader.peekNext();
		// A parenthesized statement unwraps to its inner one; nesting recurses, so ((SELECT ...))
		// works, and each closing parenthesis must follow.
		if (t.type == TokenType.Open) {
			reader.consume();
			BaseElement inner = parseStandard(reader, options);
			reader.expect(")");
			return inner;
		}
		if (t.isKeyword("SELECT")) {
			SelectStatement select = new SelectStatement(reader, options);
			return VariableQuery.isVariableQuery(select) ? new SelectVariableStatement(select) : select;
		}
		if (t.isKeyword("CACHE")) {
			return new CacheQuery(reader, options);
		}
		if (t.isKeyword("INSERT")) {
			return new InsertStatement(reader, options);
		}
		if (t.isKeyword("UPSERT")) {
			return new UpsertStatement(reader, options);
		}
		if (t.isKeyword("UPDATE")) {
			return new UpdateStatement(reader, options);
		}
		if (t.isKeyword("DELETE")) {
			return new DeleteStatement(reader, options);
		}
		if (t.isKeyword("MERGE")) {
			return new MergeStatement(reader, options);
		}
		if (t.isKeyword("EXEC") || t.isKeyword("EXECUTE")) {
			return new ExecStatement(reader, options);
		}
		if (t.isKeyword("CALL")) {
			return new CallStatement(reader, options);
		}
		// CREATE, DROP or ALTER with an unlisted second keyword falls through to the syntax error
		// at the end.
		if (t.isKeyword("CREATE")) {
			if (n.isKeyword("TABLE")) {
				return new CreateTableStatement(reader, options);
			}
			if (n.isKeyword("INDEX") || n.isKeyword("UNIQUE")) {
				return new CreateIndexStatement(reader, options);
			}
		}
		if (t.isKeyword("DROP")) {
			if (n.isKeyword("INDEX")) {
				return new DropIndexStatement(reader, options);
			}
			if (n.isKeyword("TABLE") || n.isKeyword("VIEW") || n.isKeyword("LOCAL")) {
				return new DropTableStatement(reader, options);
			}
		}
		if (t.isKeyword("ALTER") && n.isKeyword("TABLE")) {
			return new AlterTableStatement(reader, options);
		}
		if (t.isKeyword("TRUNCATE")) {
			return new TruncateStatement(reader, options);
		}
		if (t.isKeyword("COMMIT")) {
			return new CommitStatement(reader, options);
		}
		// Unlike the branches above, ROLLBACK and BEGIN/START are consumed here, so those
		// constructors start after the first keyword.
		if (t.isKeyword("ROLLBACK")) {
			reader.consume();
			return new RollbackStatement(reader, options);
		}
		// && binds tighter than ||: BEGIN alone matches, START only with TRANSACTION, which
		// StartTransaction then reads.
		if (t.isKeyword("BEGIN") || t.isKeyword("START") && n.isKeyword("TRANSACTION")) {
			reader.consume();
			return new StartTransaction(reader, options);
		}
		// At end of input the message is the same as parse's empty-statement error.
		throw reader.error(t.isEof() ? MessageFormatter.format("Empty statement.")
				: MessageFormatter.format("Syntax error near [{0}].", t.text));
	}
}
