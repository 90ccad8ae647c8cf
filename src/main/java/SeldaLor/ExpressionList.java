package SeldaLor;

/**
 * CacheMap under the name the function and statement code uses for argument and select lists.
 */
public class ExpressionList<T> extends BaseList<T> {
	/**
	 * Starts empty; the parser appends arguments in source order.
	 */
	public ExpressionList() {
	}
}
