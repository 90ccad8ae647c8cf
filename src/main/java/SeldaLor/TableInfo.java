package SeldaLor;

import java.util.HashMap;
import java.util.Map;

/**
 * A table or view of a data source: catalog, schema, name, type (TABLE, VIEW, SYSTEM TABLE) and
 * description, with extra properties (e.g. itemcount, basetemplate).
 */
public class TableInfo {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String description;
	private final Map<String, String> properties = new HashMap<>();

	public TableInfo(String catalog, String schema, String name, String type, String description) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		// A null type is stored as TABLE, so getType never returns null.
		this.type = type == null ? "TABLE" : type;
		this.description = description;
	}

	/** A copy of the table, its properties included. */
	protected TableInfo(TableInfo other) {
		this(other.catalog, other.schema, other.name, other.type, other.description);
		// The delegated constructor leaves properties empty, so they are copied after it runs.
		properties.putAll(other.properties);
	}

	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getName() { return name; }
	public String getTableName() { return name; }
	public String getType() { return type; }
	public String getDescription() { return description; }

	public boolean isView() {
		// Only VIEW, in any case, counts; TABLE and SYSTEM TABLE do not.
		return "VIEW".equalsIgnoreCase(type);
	}

	public String getProperty(String key) {
		// Keys are stored lower-case, so itemCount and itemcount are one key. A null key gives
		// null.
		return key == null ? null : properties.get(key.toLowerCase());
	}

	/** An extra property, such as other:TableHref: the same as getProperty. */
	public String getAttribute(String key) {
		return getProperty(key);
	}

	public void setProperty(String key, String value) {
		// A null key throws here, while getProperty returns null for it.
		properties.put(key.toLowerCase(), value);
	}
}
