package SeldaLor;

/**
 * Compares names as SQL does: ignoring case; two missing names are not the same text.
 */
public final class StringMatcher {
	private StringMatcher() {
	}

	public static boolean sameText(String a, String b) {
		// equalsIgnoreCase compares char by char, without locale rules.
		return a != null && b != null && a.equalsIgnoreCase(b);
	}
}
