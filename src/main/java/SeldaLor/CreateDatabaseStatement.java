package SeldaLor;

/**
 * CREATE DATABASE [IF NOT EXISTS] name, read after CREATE.
 */
public class CreateDatabaseStatement extends CreateStatement {
	public CreateDatabaseStatement(Options options) {
		super(options);
	}

	/**
	 * No options are given; parsing starts at the CREATE keyword.
	 */
	public CreateDatabaseStatement(TokenReader reader) throws Exception {
		super(null);
		parse(reader, "CREATE");
	}
}
