package SeldaLor;

/**
 * Receives the items that an event or script writes as output.
 */
public interface OutputHandler {
	/**
	 * Called once per written item. An exception goes back to whoever wrote the item.
	 */
	public void write(ParamSet item) throws Exception;
}
