package SeldaLor;

/**
 * Monitor signalling for objects used as wait/notify locks.
 */
public final class Monitors {
	private Monitors() {}

	/** Wakes every thread waiting on the monitor; the caller must hold it. */
	public static void pulse(Object monitor) {
		// Throws IllegalMonitorStateException when the calling thread does not hold the monitor.
		monitor.notifyAll();
	}
}
