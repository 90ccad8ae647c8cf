/*
 * Parses a GRANT statement whose GRANT keyword is already behind the reader: it collects the
 * privilege list up to ON, takes the object text verbatim up to the direction keyword, then reads
 * the user and host. Whatever follows is skipped, and finish records the statement from the mark
 * taken at the start.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * GRANT privileges ON object TO user [IDENTIFIED BY 'p'] [WITH GRANT OPTION], read after GRANT.
 */
public class GrantStatement extends MySqlStatement {
	protected List<String> privileges = new ArrayList<>();
	protected String object;
	protected String user;
	protected String host;

	public GrantStatement(Options options) {
		super(options);
	}

	public GrantStatement(TokenReader reader) throws Exception {
		super(null);
		parse(reader, "GRANT", "TO");
	}

	/**
	 * verb and direction are parameters; the reader constructor passes "GRANT" and "TO".
	 */
	protected void parse(TokenReader reader, String verb, String direction) throws Exception {
		int start = reader.mark();
		StringBuilder p = new StringBuilder();
		// Each privilege's words are upper-cased and joined with single spaces, and a comma closes
		// one privilege. For example, "select, all privileges ON" gives ["SELECT", "ALL
		// PRIVILEGES"].
		while (!reader.current().isKeyword("ON")) {
			Token t = reader.consume();
			if (t.isEof()) {
				throw reader.error(MessageFormatter.format("Expected ON but the statement ended prematurely."));
			}
			if (t.type == TokenType.Comma) {
				privileges.add(p.toString());
				p.setLength(0);
			} else {
				p.append(p.length() > 0 ? " " : "").append(t.text.toUpperCase());
			}
		}
		// The last privilege has no comma after it, so it is added here once ON is reached.
		privileges.add(p.toString());
		reader.expect("ON");
		int o = reader.mark();
		// The object keeps its original text, such as db.*, instead of being rebuilt from tokens.
		while (!reader.current().isKeyword(direction) && !reader.isAtEnd()) {
			reader.consume();
		}
		object = reader.textFrom(o);
		reader.expect(direction);
		String[] u = parseUser(reader);
		user = u[0];
		host = u[1];
		skipRest(reader);
		finish(reader, start, verb);
	}

	public List<String> getPrivileges() {
		return privileges;
	}

	/** The object granted on: *.*, db.* or db.table. */
	public String getObject() {
		return object;
	}

	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		GrantStatement g = (GrantStatement) src;
		// The list is copied, so changing the copy's privileges leaves the source's alone.
		privileges = new ArrayList<>(g.privileges);
		object = g.object;
		user = g.user;
		host = g.host;
	}
}
