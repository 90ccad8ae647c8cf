package SeldaLor;

/**
 * Static helpers for parsing names and expressions: a dotted table name gives {catalog, schema,
 * table}, with the parts that were not written left null.
 */
public final class TableNameParser {
	private TableNameParser() {
	}

	public static String[] parse(TokenReader reader) throws Exception {
		return parse(reader, null);
	}

	public static String[] parse(TokenReader reader, Options options) throws Exception {
		String[] parts = new String[3];
		int n = 0;
		while (true) {
			Token t = reader.current();
			if (!t.isName()) {
				throw reader.error(t.isEof() ? MessageFormatter.format("Expected table name but statement ended prematurely.")
						: MessageFormatter.format("Expected a table name but found '{0}'.", t.text));
			}
			// A fourth part is refused before it is consumed.
			if (n == 3) {
				throw reader.error(MessageFormatter.format("A table name has at most three parts."));
			}
			parts[n++] = reader.consume().value;
			// A separator after a part means another part follows; any other token ends the name.
			if (reader.current().type != TokenType.Separator) {
				break;
			}
			reader.consume();
		}
		String[] result = new String[3];
		// Parts are right-aligned. a.b gives {null, a, b}, and t alone gives {null, null, t}.
		System.arraycopy(parts, 0, result, 3 - n, n);
		return result;
	}

	public static String[] parseTableName(TokenReader reader, BaseElement parent) throws Exception {
		return parse(reader, parent == null ? null : parent.getOptions());
	}

	public static TranslatedExpression parseExpression(TokenReader reader, BaseElement parent) throws Exception {
		return ExpressionParser.parse(reader, new ParseContext(parent == null ? null : parent.getOptions(), parent));
	}

	public static TranslatedExpression parseExpression(TokenReader reader, Options options) throws Exception {
		return ExpressionParser.parse(reader, new ParseContext(options));
	}

	/**
	 * A comma-separated list of column names, each a ColumnAssignment without a value.
	 */
	public static CacheMap<CacheEntry> parseExpressionList(TokenReader reader, BaseElement parent) throws Exception {
		CacheMap<CacheEntry> list = new CacheMap<>();
		// At least one name is read, and each comma asks for another.
		do {
			String[] parts = parse(reader, parent == null ? null : parent.getOptions());
			// The last part of the name is the column; the parts before it name the table.
			ColumnAssignment c = new ColumnAssignment(parts[2], parts[2], null);
			// With a table part, parts[0] and parts[1] form the qualifier. A bare column name gets
			// no qualifier.
			if (parts[1] != null) {
				c.setQualifier(new QualifiedName(parts[0], null, parts[1]));
			}
			list.add(c);
		} while (reader.accept(","));
		return list;
	}

	public static boolean isLiteral(TranslatedExpression e) {
		// Null is not a literal.
		return e != null && e.isLiteral();
	}

	/** True for the name literal of a variable read (@@x, @x): a non-empty string literal. */
	public static boolean isVariableReference(TranslatedExpression e) {
		// A string literal counts only when its name is set and not empty.
		return e instanceof TypedLiteral && ((TypedLiteral) e).getType() == DataType.STRING
				&& ((TypedLiteral) e).getName() != null && ((TypedLiteral) e).getName().length() > 0;
	}
}
