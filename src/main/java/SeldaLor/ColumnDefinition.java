/*
 * Adds no fields or methods to Column: each constructor hands its arguments unchanged to the
 * matching Column constructor, so an instance behaves as a Column does.
 */
package SeldaLor;

import java.util.Map;

/**
 * Column under the name its callers use.
 */
public class ColumnDefinition extends Column {
	/**
	 * Every attribute, in Column's parameter order, properties map included.
	 */
	public ColumnDefinition(int ordinal, String catalog, String schema, String tableName, String tableAlias, String name, String label,
			int dataType, int columnType, int length, int precision, int scale, boolean autoIncrement, boolean key,
			boolean readOnly, boolean nullable, boolean selectable, boolean deterministic, boolean hidden, Object defaultValue,
			String description, Map<String, String> properties) {
		super(ordinal, catalog, schema, tableName, tableAlias, name, label, dataType, columnType, length, precision, scale,
				autoIncrement, key, readOnly, nullable, selectable, deterministic, hidden, defaultValue, description, properties);
	}

	/**
	 * For a column known only by table, name and type code.
	 */
	public ColumnDefinition(String tableName, String name, int dataType) {
		super(tableName, name, dataType);
	}
}
