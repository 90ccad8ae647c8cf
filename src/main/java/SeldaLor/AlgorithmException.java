package SeldaLor;

/** A public-key operation failed or its algorithm is unknown. */
public class AlgorithmException extends Exception {
	/**
	 * Thrown without a cause when no engine matches the name.
	 */
	public AlgorithmException(String message) {
		super(message);
	}

	public AlgorithmException(String message, Throwable cause) {
		super(message, cause);
	}
}
