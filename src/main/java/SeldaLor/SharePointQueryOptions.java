package SeldaLor;

/**
 * The query options of SharePoint's REST service: its lists have no endswith function, so
 * LIKE '%x' is left to the engine, and a $select of maxSelectLength characters or more is not sent.
 * Below the list view threshold (DisableFilterLimit, or fewer than 4950 items) every filter
 * can be sent; above it the caller turns sorting and paging options off.
 */
public class SharePointQueryOptions extends QueryOptions {
	private boolean disableFilterLimit;

	public void setDisableFilterLimit(boolean disableFilterLimit) {
		this.disableFilterLimit = disableFilterLimit;
	}

	public boolean isDisableFilterLimit() {
		return disableFilterLimit;
	}

	public void setColumns(Column[] columns) {
		setColumns(new ColumnCollection(columns));
	}

	@Override
	protected boolean supportsEndsWith() {
		return false;
	}
}
