package SeldaLor;

/**
 * A task the engine hands to a data source; a direct task skips the evaluation of what the source
 * can do.
 */
public interface ExecRequest extends Connection {
	/**
	 * False means the engine first decides how much the source can run.
	 */
	boolean isDirect();
}
