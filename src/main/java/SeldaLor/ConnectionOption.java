package SeldaLor;

/**
 * Names of connection options the functions read.
 */
public final class ConnectionOption {
	/** TIME values as RsbTime (with milliseconds) instead of the plain SQL time. */
	public static final String UseRSBTime = "UseRSBTime";

	/**
	 * The class only holds option names and is never instantiated.
	 */
	private ConnectionOption() {
	}
}
