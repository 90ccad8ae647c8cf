package SeldaLor;

/**
 * True, false, or not given.
 */
public enum TriState {
	/**
	 * NULL means not given, which is distinct from FALSE.
	 */
	TRUE, FALSE, NULL
}
