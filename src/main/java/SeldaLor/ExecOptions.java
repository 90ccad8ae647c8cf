/*
 * Holds a cursor's settings in plain mutable fields. The parameters are never null, because both
 * the constructor and the setter replace a null list with an empty ParamList. The page size and
 * the row limit take any int without a check.
 */
package SeldaLor;

/**
 * Options of a cursor: its parameters, its page size and the most rows it returns (0: all).
 */
public class ExecOptions {
	private ParamList parameters;
	private int pageSize;
	private int maxRows;

	public ExecOptions() {
		this(null, 0, 0);
	}

	public ExecOptions(ParamList parameters, int pageSize, int maxRows) {
		this.parameters = parameters == null ? new ParamList() : parameters;
		this.pageSize = pageSize;
		this.maxRows = maxRows;
	}

	public ParamList getParameters() {
		return parameters;
	}

	public void setParameters(ParamList parameters) {
		this.parameters = parameters == null ? new ParamList() : parameters;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
}
