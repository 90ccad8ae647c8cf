package SeldaLor;

/**
 * Answers for a procedure without running it: the result has the given columns and no rows.
 */
public class ProcedureRunner {
	private final ProcedureConnection connection;
	private final ExecOptions options;

	public ProcedureRunner(ProcedureConnection connection, ExecOptions options) {
		this.connection = connection;
		this.options = options;
	}

	public ResultTable run(Table columns, ParamList parameters, QualifiedName procedure) throws Exception {
		// The parameters and procedure do not affect the result; a null row list gives no rows.
		return new ResultTable(columns.getColumns(), null, options);
	}
}
