package SeldaLor;

/**
 * Turns SQL text into the statement source a command is made from, keeping the text as written.
 */
public final class TextCodec {
	private TextCodec() {
	}

	public static SqlSource encode(String sql) {
		return SqlSource.fromText(sql);
	}
}
