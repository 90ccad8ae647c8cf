package SeldaLor;

/**
 * The CACHE statement: copies what its body reads from the source into a table of the cache
 * database.
 * <pre>
 * CACHE [table] [WITH item [, item ...]] [TRANSACTION 'id'] body
 *   item: TRUNCATE | NOPRIMARY | DELETEFLAG | UPDATE | EXTERNAL | name = value
 *   body: SELECT ... | DELETE FROM ... | 'text passed through to the source'
 * CACHE BEGIN|COMMIT|ROLLBACK [TRANSACTION] 'id'
 * CACHE RENAME [TABLE] name TO new_name
 * </pre>
 * The table is the cache table (by default the source table's name); the name = value items
 * override the cache settings of the connection (BatchSize, TransactionSize, ...). It is a kind of
 * INSERT: it writes rows (into the cache), and its SELECT body is its select.
 */
public class CacheQuery extends InsertStatement {
	private BaseElement body;
	private final CacheMap<ParameterEntry> parameters = new CacheMap<>();
	private String transactionId;
	private String newName;
	private boolean begin, commit, rollback, rename, external, noPrimary, truncating, deleteFlagged, update;

	public CacheQuery(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("CACHE");
		Token t = reader.current();
		// For a transaction command, only an optional TRANSACTION keyword and the id follow. No
		// table, options or body are parsed.
		if (t.isKeyword("BEGIN") || t.isKeyword("COMMIT") || t.isKeyword("ROLLBACK")) {
			reader.consume();
			begin = t.isKeyword("BEGIN");
			commit = t.isKeyword("COMMIT");
			rollback = t.isKeyword("ROLLBACK");
			reader.accept("TRANSACTION");
			// The id is the next token's value, whatever the token's type.
			transactionId = reader.consume().value;
			// the transaction commands open and end their data access themselves
			external = true;
			return;
		}
		if (t.isKeyword("RENAME")) {
			reader.consume();
			rename = true;
			reader.accept("TABLE");
			setName(TableNameParser.parseTableName(reader, this));
			reader.expect("TO");
			// The new name is a single token's value and is not parsed as a qualified name, unlike
			// the old one.
			newName = reader.consume().value;
			return;
		}
		// The table name is optional. A token that can open WITH, TRANSACTION or a body means the
		// name was left out.
		if (!t.isKeyword("WITH") && !t.isKeyword("TRANSACTION") && !t.isKeyword("SELECT") && !t.isKeyword("DELETE")
				&& t.type != TokenType.Str && t.type != TokenType.Open) {
			setName(TableNameParser.parseTableName(reader, this));
		}
		if (reader.accept("WITH")) {
			do {
				Token item = reader.consume();
				// '=' is checked before the keywords, so an item spelled like a keyword but
				// followed by '=' (TRUNCATE = 1) becomes a parameter.
				if (reader.accept("=")) {
					parameters.add(new ParameterEntry(item.value, TableNameParser.parseExpression(reader, this)));
				} else if (item.isKeyword("TRUNCATE")) {
					truncating = true;
				} else if (item.isKeyword("NOPRIMARY")) {
					noPrimary = true;
				} else if (item.isKeyword("DELETEFLAG")) {
					deleteFlagged = true;
				} else if (item.isKeyword("UPDATE")) {
					update = true;
				} else if (item.isKeyword("EXTERNAL")) {
					external = true;
				} else {
					// Any bare item that is not one of the five keywords stops the parse.
					throw reader.error(MessageFormatter.format("Unknown CACHE option [{0}].", item.text));
				}
			} while (reader.accept(","));
		}
		if (reader.accept("TRANSACTION")) {
			transactionId = reader.consume().value;
		}
		Token b = reader.current();
		if (b.type == TokenType.Str) {
			body = new PassthroughQuery(options, reader.consume().value);
		} else if (b.isKeyword("DELETE")) {
			body = new DeleteStatement(reader, options);
		} else if (b.isKeyword("SELECT") || b.type == TokenType.Open) {
			// A body opened with '(' must be closed with ')'. Only one level of parentheses is
			// taken here.
			boolean paren = reader.accept("(");
			BaseReference select = new BaseReference(reader, options);
			if (paren) {
				reader.expect(")");
			}
			// A select whose only table is a subquery is wrapped as a SubqueryReference.
			if (select.getTables().size() == 1 && select.getTables().get(0).isSubquery()) {
				select = new SubqueryReference(select);
			}
			// The SELECT body also serves as the INSERT's select; a DELETE or passthrough body
			// leaves that select untouched.
			this.select = select;
			body = select;
		} else if (!external) {
			throw reader.error(MessageFormatter.format("Expected SELECT, DELETE or a quoted query after CACHE but found [{0}].", b.text));
		}
		if (body != null) {
			body.setParent(this);
		}
	}

	private void setName(String[] names) {
		// The third part is the bare table name. All three parts go into the qualified name.
		tableName = names[2];
		qualifiedName = new QualifiedName(names[0], names[1], names[2]);
	}

	/** What is read from the source: a SELECT (BaseReference), a DELETE, a PassthroughQuery, or null. */
	public BaseElement getBody() {
		return body;
	}

	public CacheMap<ParameterEntry> getCacheParameters() {
		return parameters;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getNewName() {
		return newName;
	}

	public boolean isBegin() {
		return begin;
	}

	public boolean isCommit() {
		return commit;
	}

	public boolean isRollback() {
		return rollback;
	}

	public boolean isRename() {
		return rename;
	}

	public boolean isExternal() {
		return external;
	}

	public boolean isNoPrimary() {
		return noPrimary;
	}

	public boolean isTruncating() {
		return truncating;
	}

	public boolean isDeleteFlagged() {
		return deleteFlagged;
	}

	public boolean isUpdate() {
		return update;
	}
}
