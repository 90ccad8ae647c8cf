package SeldaLor;

/** A table a write addresses, as the update writer reads it: its resource (the table name) and its attributes (other:TableHref). */
public class RequestDescriptor extends TableInfo {
	public RequestDescriptor(TableInfo table) {
		super(table);
	}

	/**
	 * The table name stands in as the resource path the update writer reads.
	 */
	public String getResourcePath() {
		return getTableName();
	}

	public String getHeader(String name) {
		return getAttribute(name);
	}
}
