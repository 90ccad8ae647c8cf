package SeldaLor;

/**
 * Helpers for names written into SQL.
 */
public final class SqlNames {
	private SqlNames() {
	}

	/** The name in brackets, with a closing bracket inside doubled: a]b becomes [a]]b]. */
	public static String escape(String name) {
		// Null gives an empty string rather than empty brackets.
		if (name == null) {
			return "";
		}
		return "[" + name.replace("]", "]]") + "]";
	}
}
