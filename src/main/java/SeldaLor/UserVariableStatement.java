package SeldaLor;

/**
 * A statement that begins with a variable: @v = value [, ...], handled as a SET.
 */
public class UserVariableStatement extends SetStatement {
	public UserVariableStatement(Options options) {
		super(options);
	}

	public UserVariableStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		int start = reader.mark();
		parseAssignments(reader);
		// The statement has no SET keyword. "SET" is passed to finish so the statement is handled
		// as one.
		finish(reader, start, "SET");
	}
}
