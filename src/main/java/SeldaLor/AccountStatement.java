package SeldaLor;

/**
 * The shared form of CREATE, DROP and ALTER for USER and DATABASE, read after the verb:
 * USER|DATABASE|SCHEMA [IF [NOT] EXISTS] name [options...].
 */
public abstract class AccountStatement extends MySqlStatement {
	protected String objectType;
	protected String objectName;
	protected String host;
	protected boolean ifClause;
	protected String password;
	protected String rest = "";

	protected AccountStatement(Options options) {
		super(options);
	}

	protected void parse(TokenReader reader, String verb) throws Exception {
		int start = reader.mark();
		Token t = reader.consume();
		if (!t.isKeyword("USER") && !t.isKeyword("DATABASE") && !t.isKeyword("SCHEMA")) {
			throw reader.error(MessageFormatter.format("Expected USER or DATABASE but found '{0}'.", t.text));
		}
		// SCHEMA is stored as DATABASE, so callers and writers only ever see USER or DATABASE.
		objectType = t.isKeyword("USER") ? "USER" : "DATABASE";
		if (reader.current().isKeyword("IF")) {
			reader.consume();
			// NOT is optional, so one flag covers both IF EXISTS and IF NOT EXISTS; which of them
			// was written is not kept.
			reader.accept("NOT");
			reader.expect("EXISTS");
			ifClause = true;
		}
		if (objectType.equals("USER")) {
			String[] u = parseUser(reader);
			objectName = u[0];
			host = u[1];
		} else {
			Token n = reader.consume();
			// A quoted string is accepted as a database name too; its value is kept.
			if (!n.isName() && n.type != TokenType.Str) {
				throw reader.error(MessageFormatter.format("Expected a database name but found '{0}'.", n.text));
			}
			objectName = n.value;
		}
		int restStart = reader.mark();
		// Every token after the name is consumed. Only a string right after BY becomes the
		// password, and a later one replaces an earlier one.
		while (!reader.isAtEnd()) {
			Token x = reader.consume();
			if (x.isKeyword("BY") && reader.current().type == TokenType.Str) {
				password = reader.consume().value;
			}
		}
		// rest holds the whole text after the name, the BY clause included.
		rest = reader.textFrom(restStart);
		finish(reader, start, verb);
	}

	/** USER or DATABASE. */
	public String getObjectType() {
		return objectType;
	}

	public String getObjectName() {
		return objectName;
	}

	/** The host of a user, % when not given. */
	public String getHost() {
		return host;
	}

	/** True when IF [NOT] EXISTS was given. */
	public boolean hasIfClause() {
		return ifClause;
	}

	/** The password of IDENTIFIED BY 'password', or null. */
	public String getPassword() {
		return password;
	}

	/** What followed the name (IDENTIFIED BY ..., CHARACTER SET ...). */
	public String getRest() {
		return rest;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		AccountStatement a = (AccountStatement) src;
		objectType = a.objectType;
		objectName = a.objectName;
		host = a.host;
		ifClause = a.ifClause;
		password = a.password;
		rest = a.rest;
	}
}
