package SeldaLor;

/**
 * A request to run a query on a data access: the engine's command for the query, of the given
 * command type (1: query), with the parameters and result format to use (either may be null).
 */
public class ExecuteRequest extends Command {
	private final ParamList parameters;
	private final ResultFormat format;

	public ExecuteRequest(SqlQuery query, int type) {
		// No parameters and no result format, so both getters return null.
		this(query, type, null, null);
	}

	public ExecuteRequest(SqlQuery query, int type, ParamList parameters, ResultFormat format) {
		super(query, type);
		this.parameters = parameters;
		this.format = format;
	}

	public ParamList getParameters() {
		return parameters;
	}

	public ResultFormat getFormat() {
		return format;
	}
}
