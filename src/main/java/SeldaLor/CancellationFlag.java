package SeldaLor;

/**
 * Set when a running query is cancelled; the engine checks it between rows.
 */
public class CancellationFlag {
	/**
	 * volatile, so a cancel from another thread is seen by the running query without locking.
	 */
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public void reset() {
		cancelled = false;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Fails when the query was cancelled. */
	public void check() throws InfoException {
		if (cancelled) {
			throw new InfoException("QueryException", "The query was cancelled.");
		}
	}
}
