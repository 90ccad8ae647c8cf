package SeldaLor;

/**
 * The parsed form of a VariableQuery, made from the SELECT it was parsed as.
 */
public class SelectVariableStatement extends VariableQuery {
	public SelectVariableStatement(Options options) {
		super(options);
	}

	public SelectVariableStatement(QueryStatement select) {
		super(select.getOptions());
		// Takes over the content of the parsed SELECT.
		copyFrom(select);
	}
}
