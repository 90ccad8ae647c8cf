/*
 * Checked exception, built bare or with a message; no cause constructor.
 */
package SeldaLor;

public class ODataDriverException extends Exception {

	public ODataDriverException() {
		super();
	}

	public ODataDriverException(String message) {
		super(message);
	}
}
