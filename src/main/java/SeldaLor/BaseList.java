package SeldaLor;

/**
 * A list of tree items (CacheMap under the name the resolving passes use).
 */
public class BaseList<T> extends CacheMap<T> {
	/**
	 * Starts empty and behaves exactly as CacheMap.
	 */
	public BaseList() {
	}
}
