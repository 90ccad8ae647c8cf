package SeldaLor;

/**
 * Writes plain messages to a connection log.
 */
public final class LogUtil {
	private LogUtil() {
	}

	public static void log(int level, String message, Logger logger) {
		if (logger != null) {
			// The message is the only argument of "{0}". Category, module and action stay empty.
			logger.log(level, "", "{0}", new String[] { message }, "", "");
		}
	}
}
