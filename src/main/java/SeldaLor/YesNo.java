package SeldaLor;

/**
 * Whether a privilege is held.
 */
public enum YesNo implements Permission {
	/**
	 * Ordinals and compareTo follow this order: YES is 0, NO is 1.
	 */
	YES, NO;
}
