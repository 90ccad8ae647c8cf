package SeldaLor;

/**
 * Traces what the statements do to standard error when the seldalor.trace system property is
 * true.
 */
public class TraceLog {
	public static boolean isEnabled() {
		// Read on every call, so the property can be switched at run time. Only "true", in any
		// case, enables it.
		return Boolean.getBoolean("seldalor.trace");
	}

	public static void trace(String what, String text) {
		if (isEnabled()) {
			System.err.println("[TRACE] " + what + ": " + text);
		}
	}
}
