package SeldaLor;

/**
 * One SQL token: its kind, its raw text, its value (unquoted for names and strings, the inner
 * text for comments) and whether white space came before it.
 */
public class Token {
	public static final Token EOF = new Token(TokenType.End, "", "", false, -1, false);
	public static final Token SEPARATOR = new Token(TokenType.Separator, ".", ".", false, -1, false);

	public final TokenType type;
	public final String text;
	public final String value;
	public final boolean spaced;
	public final int position;
	/** True for names written in [], `` or "" quotes, which are never keywords. */
	public final boolean quoted;

	public Token(TokenType type, String text, String value, boolean spaced, int position, boolean quoted) {
		this.type = type;
		this.text = text;
		this.value = value;
		this.spaced = spaced;
		this.position = position;
		this.quoted = quoted;
	}

	public boolean isEof() {
		return type == TokenType.End;
	}

	public boolean isEnd() {
		return isEof();
	}

	/**
	 * True for an unquoted name equal to the keyword, case ignored.
	 */
	public boolean isKeyword(String keyword) {
		return type == TokenType.Identifier && !quoted && text.equalsIgnoreCase(keyword);
	}

	public boolean isName() {
		return type == TokenType.Identifier;
	}

	/**
	 * True when the token is the keyword or the punctuation given, case ignored; strings and
	 * quoted names never match.
	 */
	public boolean matches(String s) {
		if (s == null || type == TokenType.Str || type == TokenType.End || type == TokenType.Comment || quoted) {
			return false;
		}
		return text.equalsIgnoreCase(s);
	}

	@Override
	public String toString() {
		return text;
	}
}
