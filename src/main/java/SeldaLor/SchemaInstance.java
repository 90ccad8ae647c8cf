package SeldaLor;

/**
 * A schema a session reads: its name and the catalog of its data source.
 */
public class SchemaInstance {
	public final String schemaName;
	public final RoutineCatalog catalog;

	public SchemaInstance(String schemaName, RoutineCatalog catalog) {
		this.schemaName = schemaName;
		this.catalog = catalog;
	}
}
