package SeldaLor;

/**
 * The kinds of join.
 */
public enum JoinType {
	INNER, LEFT, RIGHT, FULL, CROSS;

	/** The kind written as text (INNER, LEFT, ...); CROSS for a FROM list. */
	public static JoinType of(String text) {
		// The match ignores case and surrounding spaces: " left " gives LEFT.
		for (JoinType t : values()) {
			if (t.name().equalsIgnoreCase(text == null ? "" : text.trim())) {
				return t;
			}
		}
		// Null, empty or unknown text gives CROSS, as does "cross" itself.
		return CROSS;
	}
}
