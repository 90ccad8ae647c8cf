package SeldaLor;

/** The request a table is read for: the parsed statement that names it. */
public class TableRequest extends ParsedQuery {
	public TableRequest(BaseElement statement, ParamList parameters, DateContext context) {
		// The last argument is false for every table request.
		super(statement, parameters, context, false);
	}
}
