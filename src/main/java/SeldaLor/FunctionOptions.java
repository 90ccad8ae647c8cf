package SeldaLor;

/**
 * The owner of a function call: the dialect or table function that gave it its meaning.
 */
public interface FunctionOptions {
	/**
	 * The name of the dialect or table function that owns the call.
	 */
	String getName();
}
