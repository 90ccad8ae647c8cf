package SeldaLor;

/**
 * The connection's log: a level (1 errors .. 3 verbose), a category, a message pattern with its
 * arguments ({0}, {1}, ...), and the module and action it comes from.
 */
public interface Logger {
	/**
	 * args fill the pattern's placeholders by position: args[0] replaces {0}.
	 */
	void log(int level, String category, String pattern, String[] args, String module, String action);
}
