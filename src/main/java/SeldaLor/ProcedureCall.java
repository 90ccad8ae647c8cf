package SeldaLor;

/**
 * A stored procedure call: its name and arguments; a named argument (@p = value) is a
 * ComparisonExpression whose left side names the parameter.
 */
public abstract class ProcedureCall extends BaseElement {
	protected CacheMap<TranslatedExpression> arguments = new CacheMap<>();

	protected ProcedureCall(Options options) {
		super(options);
	}

	protected void parseName(TokenReader reader) throws Exception {
		// Parts 0 and 1 are the catalog and schema, part 2 the procedure name.
		String[] names = TableNameParser.parseTableName(reader, this);
		tableName = names[2];
		target = new QualifiedName(names[0], names[1], names[2]);
	}

	protected void parseArguments(TokenReader reader) throws Exception {
		// Parses at least one argument, so callers must not call this for an empty list.
		do {
			arguments.add(TableNameParser.parseExpression(reader, this));
		} while (reader.accept(","));
	}

	public CacheMap<TranslatedExpression> getArguments() {
		return arguments;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visit(this);
		// The call is visited first, then its arguments in parse order.
		for (TranslatedExpression a : arguments) {
			a.accept(v);
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		arguments = TranslatedExpression.copy(((ProcedureCall) src).arguments);
	}
}
