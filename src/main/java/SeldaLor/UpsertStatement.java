/*
 * Parses UPSERT as a row statement by passing its keyword to the shared RowsStatement parser.
 */
package SeldaLor;

/**
 * UPSERT INTO table [(columns)] VALUES ... | SELECT ...
 */
public class UpsertStatement extends RowsStatement implements UpsertElement {
	public UpsertStatement(Options options) {
		super(options);
	}

	public UpsertStatement(TokenReader reader, Options options) throws Exception {
		super(reader, options, "UPSERT");
	}
}
