/*
 * Recursive-descent parser that turns a token stream into a translated-expression tree, one
 * private method per precedence level. Each level first calls the next tighter level and then
 * loops over its own operators, so binary chains build left-nested nodes. All levels share one
 * TokenReader, whose position is the only parse state, and one ParseContext, which supplies
 * dialect options and the parent element. Variables found in primaries are recorded as parameters
 * on that parent. Parsing stops at the first token no level claims, and the reader is left on it
 * for the caller.
 */
package SeldaLor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses expressions by precedence: OR, AND, NOT, comparisons (= <> != < <= > >=, [NOT] LIKE,
 * [NOT] IN, IS [NOT] NULL, [NOT] BETWEEN), + - ||, * / %, unary minus, then primaries (literals,
 * [t.]c, functions, CASE, (expr), sub-selects, ?, @v, @@v). The dialect's parseExpression hook
 * is tried before every primary.
 */
public final class ExpressionParser {
	/** Words that end an expression or a name and so are never taken as an alias. */
	static final Set<String> RESERVED = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "BY",
			"HAVING", "ORDER", "LIMIT", "OFFSET", "UNION", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS",
			"ON", "AS", "AND", "OR", "NOT", "SET", "VALUES", "USING", "WHEN", "THEN", "ELSE", "END", "INTO", "IN", "IS",
			"LIKE", "BETWEEN", "ASC", "DESC", "TOP", "DISTINCT", "ALL", "CASE", "EXISTS", "NULL", "INSERT", "UPDATE",
			"DELETE", "MERGE", "MATCHED", "FETCH", "FOR"));

	/**
	 * Shared cursor: every level reads and consumes from it, so the order of the calls decides
	 * which level takes each token.
	 */
	private final TokenReader reader;
	/**
	 * Supplies the dialect options, the parent element for sub-selects and parameters, and the
	 * fallback parameter counter.
	 */
	private final ParseContext ctx;

	private ExpressionParser(TokenReader reader, ParseContext ctx) {
		this.reader = reader;
		this.ctx = ctx;
	}

	/**
	 * Starts at the loosest level, OR, so the whole expression up to the first unclaimed token is
	 * read.
	 */
	public static TranslatedExpression parse(TokenReader reader, ParseContext ctx) throws Exception {
		return new ExpressionParser(reader, ctx).parseOr();
	}

	/** One primary: a literal, name, function, parenthesized expression, marker or variable. */
	static TranslatedExpression parsePrimary(TokenReader reader, ParseContext ctx) throws Exception {
		// Skips every operator level, so for "a + b" only "a" is returned and the reader is left
		// on "+".
		return new ExpressionParser(reader, ctx).parsePrimary();
	}

	/**
	 * The match ignores case, and quoted names are never reserved, so a quoted FROM can still
	 * serve as a name or alias.
	 */
	static boolean isReserved(Token t) {
		return t.isName() && !t.quoted && RESERVED.contains(t.text.toUpperCase());
	}

	private TranslatedExpression parseOr() throws Exception {
		TranslatedExpression left = parseAnd();
		// The loop nests to the left, so "a OR b OR c" becomes Or(Or(a, b), c).
		while (reader.current().isKeyword("OR")) {
			reader.consume();
			left = new BinaryCondition(left, LogicalOperator.Or, parseAnd());
		}
		return left;
	}

	private TranslatedExpression parseAnd() throws Exception {
		TranslatedExpression left = parseNot();
		while (reader.current().isKeyword("AND")) {
			reader.consume();
			left = new BinaryCondition(left, LogicalOperator.And, parseNot());
		}
		return left;
	}

	private TranslatedExpression parseNot() throws Exception {
		// The recursion lets NOT NOT x nest twice, and because NOT sits above predicates, "NOT a =
		// b" negates the whole comparison.
		if (reader.current().isKeyword("NOT")) {
			reader.consume();
			return new NotExpression(parseNot());
		}
		return parsePredicate();
	}

	private TranslatedExpression parsePredicate() throws Exception {
		if (reader.current().isKeyword("EXISTS")) {
			reader.consume();
			reader.expect("(");
			QueryStatement q = new SelectStatement(reader, ctx.getOptions(), ctx.getParent());
			reader.expect(")");
			// EXISTS has no left operand, so null fills that slot.
			return new ComparisonExpression(null, Operator.EXISTS, new SubqueryExpression(q));
		}
		TranslatedExpression left = parseAdditive();
		Token t = reader.current();
		// Only one comparison is taken, so in "a = b = c" the trailing "= c" is left for the
		// caller.
		if (t.type == TokenType.Operator) {
			Operator op = Operator.fromSymbol(t.text);
			if (op != null) {
				reader.consume();
				// The symbol is passed as written together with the resolved operator.
				return new ComparisonExpression(left, op, t.text, parseAdditive());
			}
			return left;
		}
		boolean not = false;
		// The mark lets a NOT that is not followed by LIKE, IN or BETWEEN be put back unread.
		int mark = reader.mark();
		if (t.isKeyword("NOT")) {
			reader.consume();
			not = true;
			t = reader.current();
		}
		if (t.isKeyword("LIKE")) {
			reader.consume();
			return new ComparisonExpression(left, not ? Operator.NOT_LIKE : Operator.LIKE, parseAdditive());
		}
		if (t.isKeyword("IN")) {
			reader.consume();
			reader.expect("(");
			TranslatedExpression right;
			// IN takes either a sub-select or a comma list with at least one item, and each item
			// is a full OR-level expression.
			if (reader.current().isKeyword("SELECT")) {
				right = new SubqueryExpression(new SelectStatement(reader, ctx.getOptions(), ctx.getParent()));
			} else {
				CacheMap<TranslatedExpression> items = new CacheMap<>();
				do {
					items.add(parseOr());
				} while (reader.accept(","));
				right = new ListExpression(items);
			}
			reader.expect(")");
			return new ComparisonExpression(left, not ? Operator.NOT_IN : Operator.IN, right);
		}
		if (t.isKeyword("BETWEEN")) {
			reader.consume();
			TranslatedExpression lo = parseAdditive();
			// The low bound stops before AND because parseAdditive never claims it. "x BETWEEN 1
			// AND 2 AND y" therefore gives hi = 2, and "AND y" is joined afterwards by parseAnd.
			reader.expect("AND");
			TranslatedExpression hi = parseAdditive();
			return new ComparisonExpression(left, not ? Operator.NOT_BETWEEN : Operator.BETWEEN, new PairExpression(lo, hi));
		}
		if (not) {
			// "a NOT b" returns a with NOT restored, so the error or the next clause is handled by
			// the caller.
			reader.reset(mark);
			return left;
		}
		// IS is checked only after the NOT branch has returned, so "x NOT IS NULL" is not
		// accepted. Only NULL, TRUE or FALSE may follow IS [NOT].
		if (t.isKeyword("IS")) {
			reader.consume();
			boolean isNot = reader.accept("NOT");
			Token v = reader.consume();
			TypedLiteral right;
			if (v.isKeyword("NULL")) {
				right = new TypedLiteral(DataType.NULL, null);
			} else if (v.isKeyword("TRUE") || v.isKeyword("FALSE")) {
				right = new TypedLiteral(DataType.BOOLEAN, v.text.toLowerCase());
			} else {
				throw reader.error(MessageFormatter.format("Expected NULL, TRUE or FALSE after IS but found '{0}'.", v.text));
			}
			return new ComparisonExpression(left, isNot ? Operator.IS_NOT : Operator.IS, right);
		}
		return left;
	}

	private TranslatedExpression parseAdditive() throws Exception {
		TranslatedExpression left = parseMultiplicative();
		while (true) {
			Token t = reader.current();
			// +, - and || share one level and nest to the left: "a - b + c" gives (a - b) + c.
			if (t.type == TokenType.Operator && (t.text.equals("+") || t.text.equals("-") || t.text.equals("||"))) {
				reader.consume();
				left = new OperatorExpression(left, t.text, parseMultiplicative());
			} else {
				return left;
			}
		}
	}

	private TranslatedExpression parseMultiplicative() throws Exception {
		TranslatedExpression left = parseUnary();
		while (true) {
			Token t = reader.current();
			if (t.type == TokenType.Operator && (t.text.equals("*") || t.text.equals("/") || t.text.equals("%"))) {
				reader.consume();
				left = new OperatorExpression(left, t.text, parseUnary());
			} else {
				return left;
			}
		}
	}

	private TranslatedExpression parseUnary() throws Exception {
		Token t = reader.current();
		if (t.type == TokenType.Operator && (t.text.equals("-") || t.text.equals("+"))) {
			reader.consume();
			TranslatedExpression operand = parseUnary();
			// Unary plus is dropped and leaves no node.
			if (t.text.equals("+")) {
				return operand;
			}
			// Negation of a number literal folds into the literal. For "- - 5" the inner call
			// gives "-5" and the outer call strips the sign, giving "5". Any other operand gets a
			// minus node with a null left side.
			if (operand instanceof TypedLiteral && ((TypedLiteral) operand).getType() == DataType.NUMBER) {
				String v = ((TypedLiteral) operand).asString("0");
				return new TypedLiteral(DataType.NUMBER, v.startsWith("-") ? v.substring(1) : "-" + v);
			}
			return new OperatorExpression(null, "-", operand);
		}
		return parsePrimary();
	}

	private TranslatedExpression parsePrimary() throws Exception {
		Options options = ctx.getOptions();
		if (options != null) {
			// The dialect hook sees the tokens before the built-in switch does, so it can claim
			// syntax the switch would reject. A variable it returns is still registered as a
			// parameter.
			FunctionExpression fe = options.parseExpression(reader);
			if (fe != null) {
				if (fe instanceof VariableExpression) {
					addParameter(((VariableExpression) fe).getVariableName());
				}
				return fe;
			}
		}
		Token t = reader.current();
		switch (t.type) {
		case Str:
			reader.consume();
			return new TypedLiteral(DataType.STRING, t.value);
		case Number:
			reader.consume();
			return new TypedLiteral(DataType.NUMBER, t.text);
		case Parameter:
			reader.consume();
			BaseElement owner = ctx.getParent();
			// The parent element numbers parameters when there is one, and the context counter is
			// used otherwise.
			return new ParameterExpression(t.text, owner != null ? owner.nextParameterIndex() : ctx.nextParameterIndex());
		case Open:
			reader.consume();
			// A parenthesis opens a sub-select, a tuple when a comma follows the first expression
			// ("(a, b)" gives a two-item list), or plain grouping.
			if (reader.current().isKeyword("SELECT")) {
				QueryStatement q = new SelectStatement(reader, options, ctx.getParent());
				reader.expect(")");
				return new SubqueryExpression(q);
			}
			TranslatedExpression inner = parseOr();
			if (reader.current().type == TokenType.Comma) {
				CacheMap<TranslatedExpression> items = new CacheMap<>();
				items.add(inner);
				while (reader.accept(",")) {
					items.add(parseOr());
				}
				reader.expect(")");
				return new ListExpression(items);
			}
			reader.expect(")");
			return inner;
		case Identifier:
			return parseName(t);
		default:
			// A bare * means all columns with no table qualifier.
			if (t.matches("*")) {
				reader.consume();
				return new AllColumns(null);
			}
			// At end of input the message reports the premature end instead of quoting an empty
			// token.
			throw reader.error(t.isEof() ? MessageFormatter.format("Expected an expression but the statement ended prematurely.")
					: MessageFormatter.format("Expected an expression but found '{0}'.", t.text));
		}
	}

	private TranslatedExpression parseName(Token t) throws Exception {
		// Quoted names skip every keyword check, so a quoted NULL is a column, and a quoted name
		// before "(" is not a function call.
		if (!t.quoted) {
			if (t.isKeyword("NULL")) {
				reader.consume();
				return new TypedLiteral(DataType.NULL, null);
			}
			if (t.isKeyword("TRUE") || t.isKeyword("FALSE")) {
				reader.consume();
				return new TypedLiteral(DataType.BOOLEAN, t.text.toLowerCase());
			}
			if (t.isKeyword("CASE")) {
				return parseCase();
			}
			if (t.text.startsWith("@")) {
				return parseVariable(t);
			}
			// LEFT is also the function of that name
			if (isReserved(t) && !(t.isKeyword("LEFT") && reader.peekNext().type == TokenType.Open)) {
				// A reserved word where an operand is expected, such as FROM, means the expression
				// is missing.
				throw reader.error(MessageFormatter.format("Expected an expression but found '{0}'.", t.text));
			}
		}
		reader.consume();
		if (reader.current().type == TokenType.Open && !t.quoted) {
			return parseFunction(t.value);
		}
		// Holds up to three dotted names. For "s.t.c", n ends at 3, the column is c and the
		// qualifier is (null, s, t). "t.c" gives qualifier t, and a bare "c" gives a null
		// qualifier.
		String[] parts = { t.value, null, null };
		int n = 1;
		while (reader.current().type == TokenType.Separator) {
			reader.consume();
			Token p = reader.current();
			// The qualifier of "t.*" is built from every name before the star: "s.t.*" gives
			// (null, s, t).
			if (p.matches("*")) {
				reader.consume();
				return new AllColumns(qualifier(parts, n));
			}
			// A fourth dotted name, or a non-name after the dot, is rejected.
			if (!p.isName() || n == 3) {
				throw reader.error(MessageFormatter.format("Expected a name after '.' but found '{0}'.", p.text));
			}
			reader.consume();
			parts[n++] = p.value;
		}
		String column = parts[n - 1];
		ColumnAssignment col = new ColumnReference(column, column, null);
		col.setQualifier(qualifier(parts, n - 1));
		return col;
	}

	/**
	 * n counts the names that come before the column or star. Zero, or any count above three,
	 * yields null.
	 */
	private static QualifiedName qualifier(String[] parts, int n) {
		switch (n) {
		case 1:
			return new QualifiedName(parts[0]);
		case 2:
			return new QualifiedName((String) null, parts[0], parts[1]);
		case 3:
			return new QualifiedName(parts[0], parts[1], parts[2]);
		default:
			return null;
		}
	}

	private TranslatedExpression parseFunction(String name) throws Exception {
		reader.expect("(");
		ExpressionList<TranslatedExpression> args = new ExpressionList<>();
		boolean distinct = false;
		// CAST keeps its operand as the first argument. The target type is consumed as one token
		// plus an optional parenthesized suffix and is stored as the text read from the mark, for
		// example DECIMAL(10,2).
		if (name.equalsIgnoreCase("CAST")) {
			args.add(parseOr());
			reader.expect("AS");
			int start = reader.mark();
			reader.consume();
			if (reader.current().type == TokenType.Open) {
				while (!reader.current().matches(")") && !reader.isAtEnd()) {
					reader.consume();
				}
				reader.expect(")");
			}
			args.add(new TypedLiteral(DataType.STRING, reader.textFrom(start)));
		} else if (!reader.current().matches(")")) {
			// AGG(DISTINCT expr): each distinct value counts once
			distinct = FunctionRegistry.isAggregate(name) && reader.accept("DISTINCT");
			do {
				args.add(parseOr());
			} while (reader.accept(","));
		}
		// An empty call such as "f()" leaves the argument list empty and skips straight here.
		reader.expect(")");
		FunctionExpression fe = new FunctionExpression(name, args);
		fe.setDistinct(distinct);
		return fe;
	}

	private TranslatedExpression parseVariable(Token t) throws Exception {
		reader.consume();
		String name = t.text;
		ExpressionList<TranslatedExpression> args = new ExpressionList<>();
		// A system variable defaults to GLOBAL scope. "@@session.x" switches the scope to SESSION
		// and names x, giving the arguments [x, SESSION].
		if (name.startsWith("@@")) {
			String scope = "GLOBAL";
			String varName = name.substring(2);
			if ((varName.equalsIgnoreCase("SESSION") || varName.equalsIgnoreCase("GLOBAL"))
					&& reader.current().type == TokenType.Separator) {
				reader.consume();
				scope = varName.toUpperCase();
				varName = reader.consume().value;
			}
			args.add(new TypedLiteral(DataType.STRING, varName));
			args.add(new TypedLiteral(DataType.STRING, scope));
			addParameter(varName);
			return new VariableExpression("MYSQL_SYSTEM_VARIABLE", name, args);
		}
		// A user variable drops the leading @ from its name and uses "@" as its scope argument.
		String varName = name.substring(1);
		args.add(new TypedLiteral(DataType.STRING, varName));
		args.add(new TypedLiteral(DataType.STRING, "@"));
		addParameter(varName);
		return new VariableExpression("USER_VARIABLE", name, args);
	}

	/** A variable the statement reads, which the daemon binds from its variables by name. */
	private void addParameter(String varName) {
		// Without a parent element the variable is not recorded anywhere.
		if (ctx.getParent() != null) {
			ctx.getParent().getParameters().add(new TypedLiteral(DataType.STRING, varName));
		}
	}

	private TranslatedExpression parseCase() throws Exception {
		reader.expect("CASE");
		// If WHEN follows CASE directly, the operand is null and each WHEN is a condition.
		// Otherwise each WHEN value is compared with the operand.
		TranslatedExpression operand = reader.current().isKeyword("WHEN") ? null : parseOr();
		CaseExpression c = new CaseExpression(operand);
		while (reader.accept("WHEN")) {
			TranslatedExpression when = parseOr();
			reader.expect("THEN");
			c.addWhen(when, parseOr());
		}
		// A CASE with no WHEN branch is rejected before ELSE and END are read.
		if (c.getWhens().isEmpty()) {
			throw reader.error(MessageFormatter.format("CASE needs at least one WHEN."));
		}
		if (reader.accept("ELSE")) {
			c.setElse(parseOr());
		}
		reader.expect("END");
		return c;
	}
}
