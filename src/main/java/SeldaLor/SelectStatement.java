/*
 * Parses one SELECT from a token reader, clause by clause: TOP, DISTINCT or ALL, the select list,
 * FROM with its joins, table functions and sub-selects, WHERE, GROUP BY and HAVING, then either a
 * UNION tail or ORDER BY and LIMIT. Every expression goes through ExpressionParser with a
 * ParseContext owned by this statement. A UNION hands the rest of the text to a new
 * SelectStatement built with the same parent, and that statement parses the trailing ORDER BY and
 * LIMIT, so they end up on the last select of the chain.
 */
package SeldaLor;

/**
 * A parsed SELECT statement.
 */
public class SelectStatement extends QueryStatement {

	public SelectStatement(Options options) {
		super(options);
	}

	public SelectStatement(TokenReader reader, Options options) throws Exception {
		this(reader, options, null);
	}

	/**
	 * Parses SELECT ... from the reader's current SELECT keyword; a parent makes this a
	 * sub-select whose names also resolve in the parent.
	 */
	public SelectStatement(TokenReader reader, Options options, BaseElement parent) throws Exception {
		super(options);
		this.parent = parent;
		reader.expect("SELECT");
		// With parentheses TOP takes a full expression; without them only a number or parameter
		// token is accepted, read as a single primary term.
		if (reader.current().isKeyword("TOP")) {
			reader.consume();
			if (reader.accept("(")) {
				top = expr(reader);
				reader.expect(")");
			} else if (reader.current().type == TokenType.Number || reader.current().type == TokenType.Parameter) {
				top = ExpressionParser.parsePrimary(reader, new ParseContext(options, this));
			} else {
				throw reader.error(MessageFormatter.format("Expected a row count after TOP but found '{0}'.", reader.current().text));
			}
		}
		if (reader.accept("DISTINCT")) {
			distinct = true;
		} else {
			// ALL is the default, so it is skipped and leaves distinct false.
			reader.accept("ALL");
		}
		do {
			selectList.add(parseSelectItem(reader));
		} while (reader.accept(","));
		if (reader.accept("FROM")) {
			parseFrom(reader);
		}
		if (reader.accept("WHERE")) {
			criteria = expr(reader);
		}
		if (reader.current().isKeyword("GROUP")) {
			reader.consume();
			reader.expect("BY");
			do {
				groupBy.add(expr(reader));
			} while (reader.accept(","));
		}
		if (reader.accept("HAVING")) {
			having = new Predicate(expr(reader));
		}
		// UNION ALL sets unionAll; both UNION DISTINCT and a bare UNION leave it false. The early
		// return skips parseOrderAndLimit, because the union's own constructor has already parsed
		// any ORDER BY and LIMIT.
		if (reader.current().isKeyword("UNION")) {
			reader.consume();
			boolean all = reader.accept("ALL");
			if (!all) {
				reader.accept("DISTINCT");
			}
			union = new SelectStatement(reader, options, parent);
			unionAll = all;
			return;
		}
		parseOrderAndLimit(this, reader);
	}

	/** ORDER BY and LIMIT n [OFFSET m] | LIMIT m, n | OFFSET m ROWS FETCH NEXT n ROWS ONLY. */
	static void parseOrderAndLimit(QueryStatement q, TokenReader reader) throws Exception {
		if (reader.current().isKeyword("ORDER")) {
			reader.consume();
			reader.expect("BY");
			do {
				TranslatedExpression e = expr(q, reader);
				boolean desc = false;
				if (reader.accept("DESC")) {
					desc = true;
				} else {
					reader.accept("ASC");
				}
				q.orderBy.add(new SortItem(e, desc));
			} while (reader.accept(","));
		}
		if (reader.accept("LIMIT")) {
			TranslatedExpression first = expr(q, reader);
			if (reader.accept(",")) {
				q.offset = first;
				q.limit = expr(q, reader);
			} else {
				q.limit = first;
				if (reader.accept("OFFSET")) {
					q.offset = expr(q, reader);
				}
			}
		} else if (reader.accept("OFFSET")) {
			q.offset = expr(q, reader);
			if (reader.accept("ROWS") || reader.accept("ROW")) {
				if (reader.accept("FETCH")) {
					reader.consume();
					q.limit = expr(q, reader);
					reader.consume();
					reader.expect("ONLY");
				}
			}
		}
	}

	private TranslatedExpression expr(TokenReader reader) throws Exception {
		return expr(this, reader);
	}

	/**
	 * Expressions are parsed in the owner's context, so an ORDER BY parsed for q resolves against
	 * q rather than against this statement.
	 */
	private static TranslatedExpression expr(BaseElement owner, TokenReader reader) throws Exception {
		return ExpressionParser.parse(reader, new ParseContext(owner.getOptions(), owner));
	}

	private Expression parseSelectItem(TokenReader reader) throws Exception {
		// The source text runs from the mark to the end of the expression, so it excludes the
		// alias.
		int start = reader.mark();
		TranslatedExpression e = expr(reader);
		String text = reader.textFrom(start);
		String alias = parseAlias(reader);
		Expression item;
		// An AllColumns item with an alias, and any result that is not an Expression, is wrapped
		// in an ExpressionEntry, so the alias is set on the wrapper.
		if (e instanceof Expression && !(e instanceof AllColumns && alias != null)) {
			item = (Expression) e;
		} else {
			item = new ExpressionEntry(e, null);
		}
		if (alias != null) {
			item.setAlias(alias);
		}
		item.setSourceText(text);
		return item;
	}

	/** [AS] alias, where a bare alias must be a name that is not a reserved word. */
	static String parseAlias(TokenReader reader) throws Exception {
		if (reader.accept("AS")) {
			Token t = reader.consume();
			if (!t.isName() && t.type != TokenType.Str) {
				throw reader.error(MessageFormatter.format("Expected an alias after AS but found '{0}'.", t.text));
			}
			return t.value;
		}
		Token t = reader.current();
		// An @-prefixed name, or a reserved name such as a clause keyword, is left unread here, so
		// it is not taken as an alias.
		if (t.isName() && !ExpressionParser.isReserved(t) && !t.text.startsWith("@")) {
			reader.consume();
			return t.value;
		}
		return null;
	}

	private void parseFrom(TokenReader reader) throws Exception {
		tables.add(parseFromItem(reader));
		while (true) {
			Token t = reader.current();
			String join = null;
			// A comma join is recorded as "," and has no ON condition.
			if (t.matches(",")) {
				reader.consume();
				QualifiedName item = parseFromItem(reader);
				item.setJoin(",", null);
				tables.add(item);
				continue;
			}
			// A bare JOIN counts as INNER, and OUTER after LEFT, RIGHT or FULL is optional.
			if (t.isKeyword("JOIN")) {
				join = "INNER";
			} else if (t.isKeyword("INNER") || t.isKeyword("CROSS")) {
				join = t.text.toUpperCase();
				reader.consume();
			} else if (t.isKeyword("LEFT") || t.isKeyword("RIGHT") || t.isKeyword("FULL")) {
				join = t.text.toUpperCase();
				reader.consume();
				reader.accept("OUTER");
			} else {
				return;
			}
			reader.expect("JOIN");
			QualifiedName item = parseFromItem(reader);
			tables.add(item);
			TranslatedExpression on = null;
			// Only CROSS joins skip ON; every other join needs one. The joined item is already in
			// tables when its condition is parsed.
			if (!"CROSS".equals(join)) {
				reader.expect("ON");
				on = expr(reader);
			}
			item.setJoin(join, on);
		}
	}

	private QualifiedName parseFromItem(TokenReader reader) throws Exception {
		if (reader.current().type == TokenType.Open) {
			reader.consume();
			// A parenthesized FROM item is a sub-select whose parent is this statement; its alias
			// is optional.
			SelectStatement sub = new SelectStatement(reader, options, this);
			reader.expect(")");
			String a = parseAlias(reader);
			return new QualifiedName(sub, a);
		}
		String[] names = TableNameParser.parse(reader, options);
		FunctionExpression function = null;
		if (reader.current().type == TokenType.Open) {
			// a table function: name(argument, ...)
			reader.consume();
			ExpressionList<TranslatedExpression> args = new ExpressionList<>();
			// Empty parentheses give an empty argument list, and the loop ends at the first
			// argument that is not followed by a comma.
			while (!reader.current().matches(")")) {
				args.add(TableNameParser.parseExpression(reader, this));
				if (!reader.accept(",")) {
					break;
				}
			}
			reader.expect(")");
			// The function takes its name from the last part, names[2].
			function = new FunctionExpression(names[2], args);
		}
		QualifiedName item = new QualifiedName(names[0], names[1], names[2], parseAlias(reader));
		item.setFunction(function);
		return item;
	}
}
