package SeldaLor;

/**
 * Where cached rows are written and how: the name a column gets in the cache, how old (in
 * seconds) cached data may grow before it counts as stale, and whether a failed write may be
 * retried.
 */
public interface CacheTarget {
	/**
	 * The cache table's name for a source column; it may be the same name.
	 */
	String getColumnName(String name);

	int getCacheAge();

	boolean isAllowRetry();
}
