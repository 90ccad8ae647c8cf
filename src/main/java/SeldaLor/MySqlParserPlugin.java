/*
 * Adds MySQL syntax on top of the shared parser options. This covers @@ system variables,
 * POSITION(x IN y), and statements such as SHOW, DESCRIBE, SET, USE, CREATE, DROP and ALTER for
 * users and databases, GRANT, REVOKE, transaction control, conditional comments, UPDATE and
 * DELETE. parseExpression and parseStatement return null for tokens they don't handle, and use
 * mark and reset to leave the reader where it was when they peek ahead. One instance is created
 * lazily and shared. serialize sends database, user and ALTER statements to their own writers.
 */
package SeldaLor;

public final class MySqlParserPlugin extends Options {
	public static Options getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new MySqlParserPlugin();
		}
		return instance;
	}

	@Override
	public FunctionExpression parseExpression(TokenReader reader) throws Exception {
		Token token = reader.current();
		String text = token.value;
		// A plain "@@autocommit" gives name "autocommit" with scope "GLOBAL". With "@@SESSION" or
		// "@@GLOBAL", the token after the separator is the name, so "@@SESSION", separator,
		// "sql_mode" gives "sql_mode" with scope "SESSION".
		if (token.isName() && text.startsWith("@@")) {
			reader.consume();
			String scope = "GLOBAL";
			String variableName;
			if (!token.isKeyword("@@SESSION") && !token.isKeyword("@@GLOBAL")) {
				variableName = text.substring(2);
			} else {
				// a scoped system variable: the scope, a separator, then the name
				scope = text.substring(2);
				reader.expect(Token.SEPARATOR.value);
				variableName = reader.consume().value;
			}
			ExpressionList arguments = new ExpressionList<>();
			arguments.add(new Literal(ValueType.STRING, variableName));
			arguments.add(new Literal(ValueType.STRING, scope));
			return new VariableExpression("MYSQL_SYSTEM_VARIABLE", token.value, arguments);
		}

		// Taken as the function only for the shape POSITION ( literal IN expression ); any other
		// shape rewinds to the POSITION token and returns null.
		if (token.isKeyword("POSITION") && token.type == TokenType.Identifier) {
			int start = reader.mark();
			ExpressionList arguments = new ExpressionList<>();
			reader.consume();
			if (reader.current().type != TokenType.Open) {
				reader.reset(start);
				return null;
			}
			reader.consume();
			Token searchToken = reader.current();
			Literal search;
			// Only a string or number literal is accepted as the search value.
			if (searchToken.type == TokenType.Str) {
				search = new Literal(ValueType.STRING, searchToken.value);
			} else if (searchToken.type == TokenType.Number) {
				search = new Literal(ValueType.NUMBER, searchToken.value);
			} else {
				reader.reset(start);
				return null;
			}
			arguments.add(search);
			reader.consume();
			Token inToken = reader.current();
			if (inToken.isKeyword("IN") && inToken.type == TokenType.Identifier) {
				reader.consume();
				// The searched expression is parsed with this plugin, so MySQL syntax also works
				// inside it.
				arguments.add(ExpressionParser.parse(reader, new ParseContext(getInstance())));
				if (reader.current().type != TokenType.Close) {
					reader.reset(start);
					return null;
				}
				reader.consume();
				// The call keeps the original spelling of POSITION as its name.
				return new FunctionCall(text, arguments);
			}
			reader.reset(start);
			return null;
		}

		return null;
	}

	@Override
	public BaseElement parseStatement(TokenReader reader) throws Exception {
		BaseElement statement = null;
		Token token = reader.current();
		// Any token beginning with "@" starts a user-variable statement.
		if (token.value.startsWith("@")) {
			statement = new UserVariableStatement(reader, this);
		} else if (token.isKeyword("SHOW")) {
			statement = new ShowStatement(reader, this);
		} else if (!token.isKeyword("DESCRIBE") && !token.isKeyword("DESC") && !token.isKeyword("EXPLAIN")) {
			if (token.isKeyword("SET")) {
				statement = new SetStatement(reader, this);
			} else if (token.isKeyword("USE")) {
				statement = new UseStatement(reader, this);
			} else if (token.isKeyword("HELP")) {
				statement = new HelpStatement(reader, this);
			} else if (token.isKeyword("CREATE")) {
				// Peeks one token ahead and always rewinds. Only USER and DATABASE targets are
				// handled: the leading keyword is read again with expect before the statement
				// parses the rest. Any other target leaves statement null.
				int createStart = reader.mark();
				reader.consume();
				Token createTarget = reader.current();
				if (createTarget.isKeyword("USER")) {
					reader.reset(createStart);
					reader.expect("CREATE");
					statement = new CreateUserStatement(reader);
				} else if (createTarget.isKeyword("DATABASE")) {
					reader.reset(createStart);
					reader.expect("CREATE");
					statement = new CreateDatabaseStatement(reader);
				} else {
					reader.reset(createStart);
				}
			} else if (token.isKeyword("DROP")) {
				int dropStart = reader.mark();
				reader.consume();
				Token dropTarget = reader.current();
				// DROP and ALTER accept both DATABASE and USER targets into a single statement
				// class each.
				if (dropTarget.isKeyword("DATABASE") || dropTarget.isKeyword("USER")) {
					reader.reset(dropStart);
					reader.expect("DROP");
					statement = new DropStatement(reader);
				} else {
					reader.reset(dropStart);
				}
			} else if (token.isKeyword("ALTER")) {
				int alterStart = reader.mark();
				reader.consume();
				Token alterTarget = reader.current();
				if (alterTarget.isKeyword("DATABASE") || alterTarget.isKeyword("USER")) {
					reader.reset(alterStart);
					reader.expect("ALTER");
					statement = new AlterStatement(reader);
				} else {
					reader.reset(alterStart);
				}
			} else if (token.isKeyword("GRANT")) {
				// GRANT and REVOKE statements begin reading after their keyword.
				reader.consume();
				statement = new GrantStatement(reader);
			} else if (token.isKeyword("REVOKE")) {
				reader.consume();
				statement = new RevokeStatement(reader);
			} else if (this.isComment(token)) {
				reader.consume();
				statement = new CommentStatement(token.value);
			} else if (!token.isKeyword("LOCK") && !token.isKeyword("COMMIT") && !token.isKeyword("ROLLBACK") && !token.isKeyword("UNLOCK")
					&& !token.isKeyword("BEGIN") && !token.isKeyword("END")) {
				if (token.isKeyword("UPDATE")) {
					statement = new UpdateStatement(reader, this);
				} else if (token.isKeyword("DELETE")) {
					statement = new DeleteStatement(reader, this);
				}
			} else {
				// COMMIT reads its own keyword; the others are consumed before the statement reads the rest.
				if (token.isKeyword("COMMIT")) {
					statement = new CommitStatement(reader, this);
				} else {
					reader.consume();
					// BEGIN starts a transaction; LOCK, UNLOCK and END all become a
					// TransactionStatement.
					statement = token.isKeyword("ROLLBACK") ? new RollbackStatement(reader, this)
							: token.isKeyword("BEGIN") ? new StartTransaction(reader, this) : new TransactionStatement(reader, this);
				}
			}
		} else {
			statement = new DescribeStatement(reader, this);
		}

		return statement;
	}

	@Override
	public String serialize(BaseElement element) throws Exception {
		// Each of these statement kinds has its own writer; every other element uses the shared
		// serializer.
		if (element instanceof CreateDatabaseStatement) {
			CreateDatabaseWriter databaseWriter = new CreateDatabaseWriter();
			databaseWriter.write(element);
			return databaseWriter.getText();
		} else if (element instanceof CreateUserStatement) {
			CreateUserWriter userWriter = new CreateUserWriter();
			userWriter.write(element);
			return userWriter.getText();
		} else if (element instanceof AlterStatement) {
			AlterWriter alterWriter = new AlterWriter();
			alterWriter.write(element);
			return alterWriter.getText();
		} else {
			return super.serialize(element);
		}
	}

	// MySQL conditional comments start with "!"
	private boolean isComment(Token token) {
		return token.type == TokenType.Comment && token.value.startsWith("!");
	}

	private static MySqlParserPlugin instance = null;
}
