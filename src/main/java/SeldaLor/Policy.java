package SeldaLor;

/**
 * How the engine pages and bounds the work it does on the client: the page size it reads the
 * source with (0 or less: the source's own), and the most rows a client-side join may build.
 */
public class Policy {
	/** The defaults; an engine that changes a value works on its own copy. */
	public static final Policy DEFAULT = new Policy(-1, 1000000);

	private int pageSize;
	private int maxJoinRows;

	public Policy(int pageSize, int maxJoinRows) {
		this.pageSize = pageSize;
		this.maxJoinRows = maxJoinRows;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Setters change this object in place; calling them on DEFAULT changes the defaults for every
	 * reader.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getMaxJoinRows() {
		return maxJoinRows;
	}

	public void setMaxJoinRows(int maxJoinRows) {
		this.maxJoinRows = maxJoinRows;
	}

	/**
	 * Gives an independent Policy with the same two values, so later setter calls on either leave
	 * the other unchanged.
	 */
	public Policy copy() {
		return new Policy(pageSize, maxJoinRows);
	}
}
