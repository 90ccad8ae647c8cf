/*
 * Receives records as results: onRecord passes each row to processResult.
 */
package SeldaLor;

interface ResultHandler extends RecordListener {
	public void processResult(RequestParams result) throws InfoException;

	default void onRecord(RequestParams row) throws InfoException {
		processResult(row);
	}
}
