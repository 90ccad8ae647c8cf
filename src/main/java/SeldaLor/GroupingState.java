package SeldaLor;

/**
 * Whether a GROUP BY item is one of the select list's items (PROJECTED) or not.
 */
public enum GroupingState {
	/**
	 * HIDDEN covers a GROUP BY item that is not in the select list.
	 */
	PROJECTED, HIDDEN
}
