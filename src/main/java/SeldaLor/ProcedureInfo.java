package SeldaLor;

import java.util.TreeMap;

/**
 * A stored procedure of a data source, or of the connection (a .RSB script of its schema): its
 * name, catalog, schema, description and data type, and its rsb:info attributes.
 */
public class ProcedureInfo {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String description;
	private final String dataType;
	/**
	 * Keys ignore case: setting "Description" after "description" replaces the value instead of
	 * adding a second entry.
	 */
	private final TreeMap<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public ProcedureInfo(String catalog, String schema, String name, String description, String dataType) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
	}

	/**
	 * Only the name is known; catalog, schema, description and data type are null.
	 */
	public ProcedureInfo(String name) {
		this(null, null, name, null, null);
	}

	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	/**
	 * Same value as getDescription.
	 */
	public String getComment() { return description; }
	public String getDataType() { return dataType; }

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/** The attribute ("other:returnscollection", "description"), or null. */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
