/*
 * Reads EXEC or EXECUTE, then the procedure name and, unless the statement ends there, arguments
 * that may be wrapped in parentheses.
 */
package SeldaLor;

/**
 * EXEC[UTE] procedure [argument, ...].
 */
public class ExecStatement extends ProcedureCall {
	public ExecStatement(Options options) {
		super(options);
	}

	public ExecStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		if (!reader.accept("EXEC")) {
			reader.expect("EXECUTE");
		}
		parseName(reader);
		if (!reader.isAtEnd()) {
			boolean paren = reader.accept("(");
			// An empty pair of parentheses, as in EXEC p(), parses no arguments.
			if (!(paren && reader.current().matches(")"))) {
				parseArguments(reader);
			}
			if (paren) {
				reader.expect(")");
			}
		}
	}
}
