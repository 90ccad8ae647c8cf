package SeldaLor;

/**
 * Turns a value into the form a column is written in.
 */
public interface ValueCast {
	/**
	 * Implementations may throw when the value cannot take the column's form.
	 */
	Object cast(Object source, ColumnFormat column) throws Exception;
}
