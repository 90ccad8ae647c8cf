package SeldaLor;

/**
 * A stored procedure of a data source.
 */
public class ProcedureInfo {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String description;
	private final String dataType;

	public ProcedureInfo(String catalog, String schema, String name, String description, String dataType) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
	}

	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getComment() { return description; }
	public String getDataType() { return dataType; }
}
