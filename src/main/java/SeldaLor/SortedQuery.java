package SeldaLor;

/**
 * A query with its sort keys and its row window; a negative limit or offset means none.
 */
public interface SortedQuery {
	CacheMap<SortKey> getSortKeys();

	/**
	 * A negative value, e.g. -1, means no limit.
	 */
	int getLimit();

	int getOffset();
}
