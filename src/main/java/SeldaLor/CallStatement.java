/*
 * Parses a CALL statement from the reader: the keyword, then the procedure name, then an optional
 * argument list.
 */
package SeldaLor;

/**
 * CALL procedure ([argument, ...]).
 */
public class CallStatement extends ProcedureCall {
	public CallStatement(Options options) {
		super(options);
	}

	public CallStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("CALL");
		parseName(reader);
		if (reader.accept("(")) {
			// Empty parentheses skip argument parsing, and a call without any parentheses is also
			// accepted.
			if (!reader.current().matches(")")) {
				parseArguments(reader);
			}
			reader.expect(")");
		}
	}
}
