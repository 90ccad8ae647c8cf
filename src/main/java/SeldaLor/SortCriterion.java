package SeldaLor;

/**
 * SortKey under the name a query's sort criteria use.
 */
public class SortCriterion extends SortKey {
	/**
	 * The item's expression text and direction are taken just as SortKey does it.
	 */
	public SortCriterion(SortItem item) {
		super(item);
	}
}
