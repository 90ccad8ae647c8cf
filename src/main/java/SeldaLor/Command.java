package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * One statement of a script: its SQL text and its parse, or the error that stopped the parse.
 */
public class Command {
	private final String sql;
	private final BaseElement statement;
	private final Exception error;

	public Command(String sql, BaseElement statement, Exception error) {
		this.sql = sql;
		this.statement = statement;
		this.error = error;
	}

	/**
	 * Only the source constructor sets these. Otherwise type stays 0 and source stays null.
	 */
	private int type;
	private SqlSource source;

	/** The engine's command for a statement source; type tells the caller's kind of command (1: query). */
	public Command(SqlSource source, int type) {
		this(source.getText(), source.getBaseElement(), source.getError());
		this.type = type;
		this.source = source;
	}

	/** The statement source of the command: the one it was made from, else one over its parse. */
	public SqlSource getQuery() {
		// Without a source, each call builds a new SqlSource over the parse.
		return source != null ? source : new SqlSource(statement);
	}

	public int getType() {
		return type;
	}

	public String getSql() {
		return sql;
	}

	public BaseElement getStatement() {
		return statement;
	}

	/** The statement when it is a CREATE TABLE, else null. */
	public CreateTable getCreateTable() {
		return statement instanceof CreateTable ? (CreateTable) statement : null;
	}

	/** The parse error of this statement, or null. */
	public Exception getError() {
		return error;
	}

	/** Parses one statement in the default context. */
	public static Command parse(String sql) {
		Command[] all = parse(sql, SqlContext.getDefault());
		// A blank script gives one Command with empty SQL, no parse and an "Empty statement."
		// error. Only the first statement of the script is returned.
		return all.length > 0 ? all[0] : new Command("", null, new InfoException("QueryException", MessageFormatter.format("Empty statement.")));
	}

	/**
	 * Splits a script on semicolons outside quotes and comments and parses each statement; an
	 * error stays with its statement and the next statements are still parsed.
	 */
	public static Command[] parse(String sql, Options options) {
		List<Command> result = new ArrayList<>();
		for (String part : split(sql == null ? "" : sql)) {
			BaseElement st = null;
			Exception err = null;
			try {
				st = StatementParser.parse(new TokenReader(part), options);
			} catch (Exception e) {
				err = e;
			}
			result.add(new Command(part, st, err));
		}
		return result.toArray(new Command[0]);
	}

	static List<String> split(String sql) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"' || c == '`' || c == '[') {
				char close = c == '[' ? ']' : c;
				i++;
				while (i < n && sql.charAt(i) != close) {
					// Only inside single quotes does a backslash skip the next character, so
					// 'a\'b' stays one string. A doubled '' closes and reopens the quote, which
					// keeps it inside the string.
					i += c == '\'' && sql.charAt(i) == '\\' ? 2 : 1;
				}
				// Steps past the closing character.
				i++;
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-' || c == '#') {
				while (i < n && sql.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (c == ';') {
				// The semicolon itself belongs to neither part.
				addPart(parts, sql.substring(start, i));
				start = ++i;
			} else {
				i++;
			}
		}
		addPart(parts, sql.substring(Math.min(start, n)));
		return parts;
	}

	private static void addPart(List<String> parts, String s) {
		// Parts are trimmed and blank parts are dropped, so "a;;b" gives two parts.
		if (s.trim().length() > 0) {
			parts.add(s.trim());
		}
	}
}
