package SeldaLor;

/** A request run as a job and the rows it gave. */
public class QueryResultPair {
	private final RequestParams request;
	/**
	 * Both values are returned as given; the array is not copied, so changes to it show through.
	 */
	private final RequestParams[] rows;

	public QueryResultPair(RequestParams request, RequestParams[] rows) {
		this.request = request;
		this.rows = rows;
	}

	public RequestParams getRequest() {
		return request;
	}

	public RequestParams[] getRows() {
		return rows;
	}
}
