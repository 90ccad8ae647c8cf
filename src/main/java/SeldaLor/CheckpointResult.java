package SeldaLor;

/**
 * What a change source reports when a saved checkpoint is compared with its pending changes.
 */
public final class CheckpointResult {
	/** The checkpoint is current: no change came after it. */
	public static final int OK = 0;
	/** There is no checkpoint yet, or changes came after it. */
	public static final int BEHIND = 1;
	/** The source holds no pending change. */
	public static final int EMPTY = 2;

	/**
	 * Holds constants only; the private constructor keeps it from being instantiated.
	 */
	private CheckpointResult() {
	}
}
