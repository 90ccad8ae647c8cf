package SeldaLor;

/**
 * Fixed parameters related to key values.
 */
class KeyParams extends KeyParamsBase {

	/**
	 * Returns the first component as a bit string.
	 */
	public BitString getKey() {
		return (BitString.fromBytes(getComponent(0)));
	}

	public KeyParams() {
		// Define the key characteristics
		addComponent(createInteger(23L));
		setKeySize(192);
	}
}
