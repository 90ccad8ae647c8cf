package SeldaLor;

/**
 * What a transfer into the cache did: the rows written (or removed), and the error that stopped
 * it, if any.
 */
public class ResultInfo {
	public int rowCount;
	public Exception message;

	/**
	 * A result with no rows and no error.
	 */
	public ResultInfo() {
	}

	public ResultInfo(int rowCount, Exception message) {
		this.rowCount = rowCount;
		this.message = message;
	}
}
