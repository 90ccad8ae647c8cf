package SeldaLor;

/**
 * Receives a result: its start, one call per row, its end, or an error.
 */
public interface ResultSink {
	/**
	 * Comes before any row is written.
	 */
	void writeStart(RequestContext context) throws InfoException;

	void writeRecords(RequestContext context, ParamSet row) throws InfoException;

	void writeEnd(RequestContext context) throws InfoException;

	/**
	 * Receives the error that stopped the result.
	 */
	void writeError(RequestContext context, InfoException e) throws InfoException;
}
