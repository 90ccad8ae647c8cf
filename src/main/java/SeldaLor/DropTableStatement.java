/*
 * Lets DROP TABLE and DROP VIEW reuse TableStatement's construction, from options or from a token
 * reader.
 */
package SeldaLor;

/**
 * DROP TABLE|VIEW [IF EXISTS] name.
 */
public class DropTableStatement extends TableStatement implements DropTable {
	public DropTableStatement(Options options) {
		super(options);
	}

	public DropTableStatement(TokenReader reader, Options options) throws Exception {
		super(reader, options);
	}
}
