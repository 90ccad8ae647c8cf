package SeldaLor;

/**
 * A CALL statement with the options, offset and limit of the query it was made for.
 */
public class CallCommand {
	private final SqlStatement statement;
	private final Options options;
	private final TranslatedExpression offset;
	private final TranslatedExpression limit;

	public CallCommand(SqlStatement statement, Options options, TranslatedExpression offset, TranslatedExpression limit) {
		this.statement = statement;
		this.options = options;
		this.offset = offset;
		this.limit = limit;
	}

	public TranslatedExpression getOffset() {
		return offset;
	}

	public TranslatedExpression getLimit() {
		return limit;
	}

	public Options getOptions() {
		return options;
	}

	/** The engine command that runs the call. */
	public Command toRequest() {
		// Runs the parsed statement element, not its text; offset and limit are only carried for
		// the caller and aren't applied here.
		BaseElement element = statement.getParsed().getStatement();
		return new Command(new SqlSource(element), 1);
	}
}
