package SeldaLor;

/**
 * A statement whose text is run as written: it is parsed only when it runs, and flag 1 sends it
 * to the source as passthrough (the engine does not plan it).
 */
public class DirectStatement extends FetchableStatement {
	@Override
	protected Table execute() throws Exception {
		// The text is parsed only here, when the statement runs.
		SqlSource source = SqlSource.fromSql(query.getText());
		ExecModel engine = authenticator.getEngine();
		connection = engine.createCommand(new Command(source, 1));
		if ((getFlags() & 1) != 0) {
			// The provider path and the engine path use the same result format and page size.
			return engine.getProvider().executeQuery(connection, resultFormat, getExecutionOptions().getPageSize());
		}
		return engine.executeQuery(connection, resultFormat, getExecutionOptions().getPageSize());
	}
}
