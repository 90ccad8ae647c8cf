/*
 * Builds an INSERT statement from options alone, or from a token reader by handing RowsStatement
 * the keyword "INSERT".
 */
package SeldaLor;

/**
 * INSERT INTO table [(columns)] VALUES ... | SELECT ...
 */
public class InsertStatement extends RowsStatement implements InsertElement {
	public InsertStatement(Options options) {
		super(options);
	}

	public InsertStatement(TokenReader reader, Options options) throws Exception {
		super(reader, options, "INSERT");
	}
}
