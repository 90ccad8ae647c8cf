/*
 * TRUNCATE TABLE name, parsed wholly by TableStatement with no state of its own.
 */
package SeldaLor;

/**
 * TRUNCATE TABLE name.
 */
public class TruncateStatement extends TableStatement {
	public TruncateStatement(Options options) {
		super(options);
	}

	public TruncateStatement(TokenReader reader, Options options) throws Exception {
		super(reader, options);
	}
}
