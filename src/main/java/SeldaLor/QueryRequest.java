package SeldaLor;

/**
 * A request on a SharePoint service: a list-item query (the list, the view fields, the CAML query
 * and the most rows), or a parsed statement (ParsedQuery), whose target is the table written with
 * its filter, and whose source is the table and values the rows come from.
 */
public class QueryRequest {
	private final String listName;
	private final String viewFields;
	private final String query;
	private final int rowLimit;

	/** A request of a parsed statement: ParsedQuery gives its parts. */
	protected QueryRequest() {
		// A statement request has no list, view fields, query or row limit (0).
		this(null, null, null, 0);
	}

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

	/** The table written, with its filter: the request itself. */
	public QueryRequest getTarget() {
		// The same object serves as both target and source.
		return this;
	}

	/** Where the rows come from: the request itself. */
	public QueryRequest getSource() {
		return this;
	}

	/** The entity set the rows go to when they come from a source table, else null (the statement gives its values). */
	public EntitySet getEntity() {
		return null;
	}

	/** The condition of the entities written (a list query: none). */
	public TranslatedExpression getFilter() {
		return null;
	}

	public CacheMap<CacheEntry> getColumns() {
		// Each call returns a new empty map, so changes to it are not kept.
		return new CacheMap<>();
	}

	/** The column values the request sets (a list query: none). */
	public CacheMap<CacheEntry> getExpressions() {
		return new CacheMap<>();
	}

	public Options getOptions() {
		return null;
	}

	public String getSourceName() {
		// The list name serves as the source name.
		return listName;
	}

	public QualifiedName getSourceDef() {
		return new QualifiedName(listName);
	}
}
