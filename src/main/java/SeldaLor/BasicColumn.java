package SeldaLor;

import java.util.Map;

/**
 * Column as the parser nodes build it: the SQL type and its name come right after the labels,
 * then length, precision, table type and scale.
 */
public class BasicColumn extends Column {
	public BasicColumn(int ordinal, String catalog, String schema, String name, String label, int dataType, String typeName,
			int length, int precision, int tableType, int scale, int columnType, boolean autoIncrement, boolean key,
			boolean readOnly, boolean nullable, boolean selectable, boolean deterministic, boolean hidden, Object defaultValue,
			String description, Map<String, String> properties) {
		// Column takes its arguments in another order: two empty strings come before the name and
		// label, and columnType follows dataType. The type name and table type are set afterwards.
		super(ordinal, catalog, schema, "", "", name, label, dataType, columnType, length, precision, scale, autoIncrement, key,
				readOnly, nullable, selectable, deterministic, hidden, defaultValue, description, properties);
		setTypeName(typeName);
		setTableType(tableType);
	}
}
