package SeldaLor;

/**
 * The parsing and writing context of a dialect. A plugin (such as the MySQL one) overrides the
 * hooks: parseStatement and parseExpression return null for what the base parser should handle,
 * and serialize writes elements the dialect writer does not know.
 */
public abstract class Options {

	/** A statement this dialect parses itself, or null to leave it to the base parser. */
	public BaseElement parseStatement(TokenReader reader) throws Exception {
		// The default of null leaves every statement to the base parser.
		return null;
	}

	/** An expression this dialect parses itself, or null to leave it to the base parser. */
	public FunctionExpression parseExpression(TokenReader reader) throws Exception {
		return null;
	}

	/** The element as SQL text through this context's dialect writer. */
	public String serialize(BaseElement element) throws Exception {
		// Each call builds a new dialect writer, so serialize keeps no state between calls.
		DatabaseDialect dialect = DatabaseDialect.create(this);
		dialect.build(element);
		return dialect.getSql();
	}

	/** The dialect whose writer serialize uses; a name registered in SqlWriter.REGISTRY. */
	public String getDialectName() {
		// The SQLite writer is used unless a subclass returns another name.
		return DatabaseDialect.DIALECT_SQLITE;
	}

	/** Parses one statement: this dialect's hook first, then the base parser. */
	public BaseElement parse(TokenReader reader) throws Exception {
		return StatementParser.parse(reader, this);
	}
}
