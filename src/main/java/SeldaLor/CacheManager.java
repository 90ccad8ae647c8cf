package SeldaLor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The results a connection keeps from its statements, by the statement's cache key, with the
 * query they answer; a result kept for a key replaces the one before it.
 */
public class CacheManager {
	/**
	 * Each value is a pair {query, result}. getQuery reads slot 0 and getResult reads slot 1.
	 */
	private final ConcurrentHashMap<String, Object[]> results = new ConcurrentHashMap<>();

	public void putResult(String key, SqlQuery query, Table result) {
		// A null key or result is dropped without error, so nothing is ever stored under or as
		// null.
		if (key != null && result != null) {
			results.put(key, new Object[] { query, result });
		}
	}

	/** The result kept for the key, or null. */
	public Table getResult(String key) {
		Object[] r = key == null ? null : results.get(key);
		return r == null ? null : (Table) r[1];
	}

	public SqlQuery getQuery(String key) {
		Object[] r = key == null ? null : results.get(key);
		return r == null ? null : (SqlQuery) r[0];
	}
}
