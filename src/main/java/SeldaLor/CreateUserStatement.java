package SeldaLor;

/**
 * CREATE USER [IF NOT EXISTS] 'user'@'host' [IDENTIFIED BY 'password'], read after CREATE.
 */
public class CreateUserStatement extends CreateStatement {
	public CreateUserStatement(Options options) {
		super(options);
	}

	public CreateUserStatement(TokenReader reader) throws Exception {
		// No options are given; parsing starts at the CREATE keyword.
		super(null);
		parse(reader, "CREATE");
	}
}
