package SeldaLor;

/**
 * A list-item query of a SharePoint service: the list, the view fields, the CAML query and the most rows.
 */
public class QueryRequest {
	private final String listName;
	private final String viewFields;
	private final String query;
	private final int rowLimit;

	public QueryRequest(String listName, String viewFields, String query, int rowLimit) {
		this.listName = listName;
		this.viewFields = viewFields;
		this.query = query;
		this.rowLimit = rowLimit;
	}

	public String getListName() {
		return listName;
	}

	public String getViewFields() {
		return viewFields;
	}

	public String getQuery() {
		return query;
	}

	public int getRowLimit() {
		return rowLimit;
	}
}
