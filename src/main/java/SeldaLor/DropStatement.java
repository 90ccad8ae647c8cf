package SeldaLor;

/**
 * DROP USER|DATABASE [IF EXISTS] name ..., read after DROP.
 */
public class DropStatement extends AccountStatement {
	public DropStatement(Options options) {
		super(options);
	}

	public DropStatement(TokenReader reader) throws Exception {
		// This constructor passes null options, unlike the other constructor.
		super(null);
		parse(reader, "DROP");
	}
}
