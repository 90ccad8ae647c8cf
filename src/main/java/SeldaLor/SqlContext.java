package SeldaLor;

/**
 * The standard SQL context: no dialect hooks, Sqlite writing.
 */
public class SqlContext extends Options {
	private static final SqlContext DEFAULT = new SqlContext();

	public static Options getDefault() {
		return DEFAULT;
	}
}
