package SeldaLor;

import java.util.Map;

/** A Column built by query nodes, with a copy that renumbers and renames it. */
public class ColumnDescriptor extends Column {
	public ColumnDescriptor(int ordinal, String catalog, String schema, String tableName, String tableAlias, String name,
			String label, int dataType, int columnType, int length, int precision, int scale, boolean autoIncrement,
			boolean key, boolean readOnly, boolean nullable, boolean selectable, boolean deterministic, boolean hidden,
			Object defaultValue, String description, Map<String, String> properties) {
		super(ordinal, catalog, schema, tableName, tableAlias, name, label, dataType, columnType, length, precision, scale,
				autoIncrement, key, readOnly, nullable, selectable, deterministic, hidden, defaultValue, description,
				properties);
	}

	public ColumnDescriptor(Column column) {
		super(column);
	}

	/** A copy of the column at the given position with the given label, name, table and type name. */
	public static Column copyOf(int index, String label, String name, String tableName, String typeName, Column column) {
		// The copy keeps the column's type, flags, value and properties; the position, label,
		// name, table and type name given here then replace its own. A null label stays null,
		// because the name fallback applies only in the constructor. A null type name falls back
		// to the name derived from the SQL type.
		ColumnDescriptor copy = new ColumnDescriptor(column);
		copy.setOrdinal(index);
		copy.setLabel(label);
		copy.setName(name);
		copy.setTableName(tableName);
		copy.setTypeName(typeName);
		return copy;
	}
}
