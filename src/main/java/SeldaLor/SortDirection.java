package SeldaLor;

/**
 * The direction of one sort key.
 */
public enum SortDirection {
	/**
	 * SortKey treats a null direction as Asc.
	 */
	Asc, Desc;
}
