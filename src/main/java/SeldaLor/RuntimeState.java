package SeldaLor;

/**
 * Tells whether the JVM has begun shutting down, so background work can stop taking new jobs.
 */
public final class RuntimeState {
	private static volatile boolean shuttingDown = false;

	static {
		// Registered once, on class load; volatile so every thread sees the change.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> shuttingDown = true, "shutdown-flag"));
	}

	private RuntimeState() {}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}
}
