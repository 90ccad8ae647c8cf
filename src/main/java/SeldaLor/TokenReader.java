package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into tokens and reads them one at a time. Plain comments are dropped; MySQL
 * conditional comments (slash-star-bang) are kept as Comment tokens whose text starts with "!".
 * The reader ends with an End token, which it returns for every read past the end.
 */
public class TokenReader {
	private final String sql;
	/**
	 * After construction this always ends with one End token, so it is never empty and index
	 * size-1 is always valid.
	 */
	private final List<Token> tokens = new ArrayList<>();
	private int index;

	public TokenReader(String sql) throws InfoException {
		this.sql = sql == null ? "" : sql;
		tokenize();
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Reads past the end clamp to the last token, so they keep returning End.
	 */
	public Token current() {
		return tokens.get(Math.min(index, tokens.size() - 1));
	}

	public Token peek() {
		return current();
	}

	/** The token after the current one, without moving. */
	public Token peekNext() {
		return tokens.get(Math.min(index + 1, tokens.size() - 1));
	}

	public Token consume() {
		Token t = current();
		// Never steps past the End token; consuming at the end returns End again.
		if (index < tokens.size() - 1) {
			index++;
		}
		return t;
	}

	public Token next() {
		return consume();
	}

	public int mark() {
		return index;
	}

	public int getPosition() {
		return index;
	}

	public void reset(int mark) {
		// Clamps the mark into 0..size-1, so any int can be passed back.
		index = Math.max(0, Math.min(mark, tokens.size() - 1));
	}

	public void rewind(int mark) {
		reset(mark);
	}

	public boolean isAtEnd() {
		return current().isEof();
	}

	/**
	 * Consumes the current token if it matches s, otherwise throws a syntax error at it.
	 */
	public Token expect(String s) throws InfoException {
		Token t = current();
		if (!t.matches(s)) {
			throw error(MessageFormatter.format("Expected '{0}' but found '{1}'.", s,
					t.isEof() ? "end of statement" : t.text));
		}
		return consume();
	}

	/** Consumes the current token if it matches s. */
	public boolean accept(String s) {
		if (current().matches(s)) {
			consume();
			return true;
		}
		return false;
	}

	/** The character offset of the current token in the SQL text. */
	public int getOffset() {
		Token t = current();
		// The End token's position is the text length, so this gives the offset just past the last
		// character there.
		return t.position < 0 ? sql.length() : t.position;
	}

	/**
	 * A syntax error naming the character position of the current token.
	 */
	public InfoException error(String message) {
		return new InfoException("QueryException",
				MessageFormatter.format("{0} (at position {1})", message, String.valueOf(getOffset())));
	}

	/** The SQL text from the given token index to the current one, trimmed. */
	public String textFrom(int mark) {
		// A mark beyond the last token is treated as End. For "LOCK TABLES t" with mark 1 (TABLES
		// at 5) and the reader at End (13), this gives "TABLES t". Math.max gives "" when the mark
		// lies after the current token.
		int start = tokens.get(Math.min(mark, tokens.size() - 1)).position;
		int end = getOffset();
		if (start < 0) {
			return "";
		}
		return sql.substring(start, Math.max(start, end)).trim();
	}

	public static String toSqlLiteral(TypedValue value) {
		return value == null ? "NULL" : value.format(null);
	}

	/** The value as SQL literal text written by the provider (the plain form without one). */
	public static String toSqlLiteral(TypedValue value, FormatProvider provider) {
		return provider == null ? toSqlLiteral(value) : provider.format(value);
	}

	private void tokenize() throws InfoException {
		int i = 0;
		int n = sql.length();
		// True when whitespace or a dropped comment came before the next token; each token records
		// it.
		boolean spaced = false;
		while (i < n) {
			char c = sql.charAt(i);
			if (Character.isWhitespace(c)) {
				spaced = true;
				i++;
				continue;
			}
			int start = i;
			// && binds tighter than ||, so either "--" or "#" starts a line comment. The newline
			// is left for the whitespace branch.
			if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-' || c == '#') {
				while (i < n && sql.charAt(i) != '\n') {
					i++;
				}
				spaced = true;
				continue;
			}
			if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				if (end < 0) {
					throw new InfoException("QueryException",
							MessageFormatter.format("Unterminated comment (at position {0})", String.valueOf(i)));
				}
				String inner = sql.substring(i + 2, end);
				i = end + 2;
				// Text and value are the inner text without the delimiters, e.g. "!40101 SET x=1".
				if (inner.startsWith("!")) {
					tokens.add(new Token(TokenType.Comment, inner, inner, spaced, start, false));
					spaced = false;
				} else {
					spaced = true;
				}
				continue;
			}
			if (c == '\'') {
				StringBuilder v = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw new InfoException("QueryException",
								MessageFormatter.format("Unterminated string (at position {0})", String.valueOf(start)));
					}
					char d = sql.charAt(i);
					// A doubled quote stands for one quote. A backslash escapes the next character
					// through unescape. A backslash as the last character is kept, and the string
					// then fails as unterminated.
					if (d == '\'' && i + 1 < n && sql.charAt(i + 1) == '\'') {
						v.append('\'');
						i += 2;
					} else if (d == '\'') {
						i++;
						break;
					} else if (d == '\\' && i + 1 < n) {
						v.append(unescape(sql.charAt(i + 1)));
						i += 2;
					} else {
						v.append(d);
						i++;
					}
				}
				add(TokenType.Str, start, i, v.toString(), spaced, false);
			} else if (c == '[' || c == '`' || c == '"') {
				// [name] closes with ]; `name` and "name" close with their opening character. A
				// doubled closer stands for one.
				char close = c == '[' ? ']' : c;
				StringBuilder v = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw new InfoException("QueryException",
								MessageFormatter.format("Unterminated name (at position {0})", String.valueOf(start)));
					}
					char d = sql.charAt(i);
					if (d == close && i + 1 < n && sql.charAt(i + 1) == close) {
						v.append(close);
						i += 2;
					} else if (d == close) {
						i++;
						break;
					} else {
						v.append(d);
						i++;
					}
				}
				add(TokenType.Identifier, start, i, v.toString(), spaced, true);
			} else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))
					&& !(tokens.size() > 0 && last().isName() && !spaced)) {
				// Letters, digits and dots all join the number, and a sign right after e or E is
				// kept. So "1.5e-3" is one token, and so is "12ab".
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					char d = sql.charAt(i);
					if ((d == 'e' || d == 'E') && i + 1 < n && (sql.charAt(i + 1) == '-' || sql.charAt(i + 1) == '+')) {
						i++;
					}
					i++;
				}
				String text = sql.substring(start, i);
				add(TokenType.Number, start, i, text, spaced, false);
			} else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
				i++;
				// "@@name" is read as one identifier, and "@name" as another.
				if (c == '@' && i < n && sql.charAt(i) == '@') {
					i++;
				}
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
					i++;
				}
				String text = sql.substring(start, i);
				add(TokenType.Identifier, start, i, text, spaced, false);
			} else if (c == '(') {
				add(TokenType.Open, start, ++i, "(", spaced, false);
			} else if (c == ')') {
				add(TokenType.Close, start, ++i, ")", spaced, false);
			} else if (c == ',') {
				add(TokenType.Comma, start, ++i, ",", spaced, false);
			} else if (c == '.') {
				add(TokenType.Separator, start, ++i, ".", spaced, false);
			} else if (c == '?') {
				add(TokenType.Parameter, start, ++i, "?", spaced, false);
			} else if (c == ':' && i + 1 < n && Character.isLetter(sql.charAt(i + 1))) {
				i++;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
					i++;
				}
				add(TokenType.Parameter, start, i, sql.substring(start, i), spaced, false);
			} else {
				// Two-character operators are tried first so "<=" is not split into "<" and "=".
				String two = i + 1 < n ? sql.substring(i, i + 2) : "";
				if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")
						|| two.equals(":=")) {
					i += 2;
				} else if ("=<>+-*/%;&|^~!".indexOf(c) >= 0) {
					i++;
				} else {
					throw new InfoException("QueryException",
							MessageFormatter.format("Unexpected character '{0}' (at position {1})", String.valueOf(c),
									String.valueOf(i)));
				}
				add(TokenType.Operator, start, i, sql.substring(start, i), spaced, false);
			}
			spaced = false;
		}
		// Always added, even for empty text, with position n.
		tokens.add(new Token(TokenType.End, "", "", spaced, n, false));
	}

	private Token last() {
		return tokens.get(tokens.size() - 1);
	}

	private void add(TokenType type, int start, int end, String value, boolean spaced, boolean quoted) {
		tokens.add(new Token(type, sql.substring(start, end), value, spaced, start, quoted));
	}

	/**
	 * Only \n, \t, \r and \0 change. Any other escaped character stands for itself, so \\ gives \
	 * and \' gives '.
	 */
	private static char unescape(char c) {
		switch (c) {
		case 'n':
			return '\n';
		case 't':
			return '\t';
		case 'r':
			return '\r';
		case '0':
			return '\0';
		default:
			return c;
		}
	}
}
