package SeldaLor;

/**
 * A query tree that knows whether its results may come from the engine's cache; one that may not
 * is planned afresh each time.
 */
public interface CachedQuery extends QueryTree {
	/**
	 * True when this tree's results may be served from the engine's cache.
	 */
	boolean isCached();
}
