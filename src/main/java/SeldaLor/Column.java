package SeldaLor;

import java.util.HashMap;
import java.util.Map;

/**
 * The description of a result or table column: where it comes from (catalog, schema, table and
 * alias), its name and label, its SQL type (java.sql.Types) with size, precision and scale, and
 * its flags. ColumnInfo, ColumnDefinition and BasicColumn are the same description under the
 * names their callers use.
 */
public class Column {
	private int ordinal;
	private String catalog;
	private String schema;
	private String tableName;
	private String tableAlias;
	private String name;
	private String label;
	private int dataType;
	private String typeName;
	private int columnType;
	private int tableType;
	private int length;
	private int precision;
	private int scale;
	private boolean autoIncrement;
	private boolean key;
	private boolean readOnly;
	private boolean nullable;
	private boolean selectable;
	private boolean deterministic;
	private boolean hidden;
	private Object defaultValue;
	private String description;
	private Map<String, String> properties;
	private Object value;

	/**
	 * The full form: position, catalog, schema, table, table alias, name, label, SQL type, column
	 * type, length, precision, scale; auto-increment, key, read-only, nullable, selectable,
	 * deterministic, hidden; default value, description and extra properties.
	 */
	public Column(int ordinal, String catalog, String schema, String tableName, String tableAlias, String name, String label,
			int dataType, int columnType, int length, int precision, int scale, boolean autoIncrement, boolean key,
			boolean readOnly, boolean nullable, boolean selectable, boolean deterministic, boolean hidden, Object defaultValue,
			String description, Map<String, String> properties) {
		this.ordinal = ordinal;
		this.catalog = catalog;
		this.schema = schema;
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		this.name = name;
		// A null label falls back to the name, so the label is non-null whenever the name is.
		this.label = label == null ? name : label;
		this.dataType = dataType;
		this.columnType = columnType;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.autoIncrement = autoIncrement;
		this.key = key;
		this.readOnly = readOnly;
		this.nullable = nullable;
		this.selectable = selectable;
		this.deterministic = deterministic;
		this.hidden = hidden;
		this.defaultValue = defaultValue;
		this.description = description;
		// The caller's map is copied, so later changes to it do not reach this column; a null map
		// gives an empty one.
		this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
	}

	/** A nullable, selectable column of a table. */
	public Column(String tableName, String name, int dataType) {
		// Defaults are no position (-1), empty catalog and schema, the table as its own alias and
		// the name as label, with the column nullable, selectable and deterministic but not
		// read-only.
		this(-1, "", "", tableName, tableName, name, name, dataType, 0, 0, 0, 0, false, false, false, true, true, true, false,
				null, null, null);
	}

	/** A named value of a result (a variable or a function column) with its SQL type and kind. */
	public Column(String name, int dataType, int columnType, Object value) {
		// Unlike a table column this one is read-only and has no table or alias. The value is set
		// after the main constructor because that constructor takes none.
		this(-1, "", "", "", "", name, name, dataType, columnType, 0, 0, 0, false, false, true, true, true, true, false, null,
				null, null);
		this.value = value;
	}

	/** A named text value. */
	public Column(String name, Object value) {
		this(name, java.sql.Types.VARCHAR, 0, value);
	}

	/** A copy of another column. */
	public Column(Column c) {
		// The main constructor takes no type name, table type or value, so these are copied after
		// it. The properties map is copied again, so the two columns never share it.
		this(c.ordinal, c.catalog, c.schema, c.tableName, c.tableAlias, c.name, c.label, c.dataType, c.columnType, c.length,
				c.precision, c.scale, c.autoIncrement, c.key, c.readOnly, c.nullable, c.selectable, c.deterministic, c.hidden,
				c.defaultValue, c.description, c.properties);
		this.typeName = c.typeName;
		this.tableType = c.tableType;
		this.value = c.value;
	}

	public int getOrdinal() { return ordinal; }
	public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getTableAlias() { return tableAlias; }
	public void setTableAlias(String tableAlias) { this.tableAlias = tableAlias; }
	public String getName() { return name; }
	public String getColumnName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public int getDataType() { return dataType; }
	public void setDataType(int dataType) { this.dataType = dataType; }
	public int getColumnType() { return columnType; }
	public int getTableType() { return tableType; }
	public void setTableType(int tableType) { this.tableType = tableType; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getPrecision() { return precision; }
	public int getScale() { return scale; }
	public boolean isAutoIncrement() { return autoIncrement; }
	public boolean isKey() { return key; }
	public void setKey(boolean key) { this.key = key; }
	public boolean isReadOnly() { return readOnly; }
	public boolean isNullable() { return nullable; }
	public boolean isSelectable() { return selectable; }
	public void setSelectable(boolean selectable) { this.selectable = selectable; }
	public boolean isDeterministic() { return deterministic; }
	public boolean isHidden() { return hidden; }
	public Object getDefaultValue() { return defaultValue; }
	public String getDescription() { return description; }
	public Object getValue() { return value; }

	/** The SQL type's name, e.g. VARCHAR. */
	public String getTypeName() {
		// A type name set explicitly wins; otherwise it is derived from the SQL type.
		return typeName != null ? typeName : TypeNames.getTypeName(dataType);
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** An extra property of the column (e.g. "filterable"), or null. */
	public String getProperty(String key) {
		// Keys are stored lower case, so lookups ignore case; a null key gives null instead of
		// failing.
		return key == null ? null : properties.get(key.toLowerCase());
	}

	public void setProperty(String key, String value) {
		// The key is lower-cased to match getProperty; a null key throws here.
		properties.put(key.toLowerCase(), value);
	}

	/** The extra property under the name the SharePoint readers use. */
	public String getAttribute(String key) {
		return getProperty(key);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** True when the name matches this column's name or label, and the table (if given) its table or alias. */
	public boolean matches(String columnName, String table) {
		// The name and the label are both compared ignoring case; a null name never matches.
		if (columnName == null || !(columnName.equalsIgnoreCase(name) || columnName.equalsIgnoreCase(label))) {
			return false;
		}
		// A null table matches any table.
		return table == null || table.equalsIgnoreCase(tableAlias) || table.equalsIgnoreCase(tableName);
	}

	@Override
	public String toString() {
		// Qualified only by a non-empty alias, e.g. "t.id"; otherwise it is just the name.
		return (tableAlias != null && tableAlias.length() > 0 ? tableAlias + "." : "") + name;
	}
}
