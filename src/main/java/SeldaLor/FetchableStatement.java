package SeldaLor;

/**
 * A statement whose SQL runs through the connection's engine and whose rows are fetched from the
 * result. Mode 1 reads: a DELETE is read as the rows it names (SELECT * with its WHERE), which are
 * not deleted.
 */
public class FetchableStatement extends BaseStatement {
	private int mode;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	@Override
	protected void validate() throws Exception {
		super.validate();
		// Needs a query with either text or a parsed element.
		if (query == null || query.getText() == null && query.getBaseElement() == null) {
			throw ErrorMessages.create("ExecutionException", "Invalid query [{0}].", "<NULL>");
		}
	}

	@Override
	protected Table execute() throws Exception {
		// A parsed element is used as is; only text is parsed here.
		SqlSource source = query.getBaseElement() != null ? query : SqlSource.fromSql(query.getText());
		if (source.getError() != null) {
			throw source.getError();
		}
		// Mode 1 turns a DELETE into a SELECT with the same table, options, WHERE and limit, so
		// the rows are read and left in place.
		if (mode == 1 && source.getBaseElement() instanceof DeleteStatement) {
			DeleteStatement delete = (DeleteStatement) source.getBaseElement();
			BaseReference select = new BaseReference(delete.getTable());
			select.setOptions(delete.getOptions());
			select.setWhere(delete.getCriteria());
			select.setLimit(delete.getLimit());
			source = new SqlSource(select);
		}
		ExecModel engine = authenticator.getEngine();
		connection = engine.createCommand(new Command(source, 1));
		ParamList parameters = getExecutionOptions().getParameters();
		// Execution parameters win; resultFormat is used only when none are set.
		if (parameters.size() == 0 && resultFormat != null) {
			parameters = resultFormat;
		}
		return engine.executeQuery(connection, parameters, getExecutionOptions().getPageSize());
	}
}
