package SeldaLor;

/**
 * Keeps the outcome of each finished event: its parameters plus "status" (success or error) and,
 * after an error, "message".
 */
public interface EventStore {
	/**
	 * A failure here is reported by the runner through the error script.
	 */
	public void save(String eventName, ParamSet outcome) throws Exception;
}
