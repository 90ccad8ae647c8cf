package SeldaLor;

/**
 * REVOKE privileges ON object FROM user, read after REVOKE.
 */
public class RevokeStatement extends GrantStatement {
	public RevokeStatement(Options options) {
		super(options);
	}

	public RevokeStatement(TokenReader reader) throws Exception {
		super((Options) null);
		// Same grammar as GRANT, with REVOKE and FROM as the keywords; no options.
		parse(reader, "REVOKE", "FROM");
	}
}
