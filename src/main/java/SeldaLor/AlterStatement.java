package SeldaLor;

/**
 * ALTER USER|DATABASE [IF EXISTS] name ..., read after ALTER.
 */
public class AlterStatement extends AccountStatement {
	public AlterStatement(Options options) {
		super(options);
	}

	public AlterStatement(TokenReader reader) throws Exception {
		// The reader must stand just after ALTER; no options are kept.
		super(null);
		parse(reader, "ALTER");
	}
}
