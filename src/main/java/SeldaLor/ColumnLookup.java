package SeldaLor;

import java.sql.Types;

/**
 * Finds a table's columns by name (ignoring case) for the code that writes conditions: a column's
 * SQL type and its properties, with "SystemDataType" giving the kind of value it holds (string,
 * int, long, double, decimal, bool, datetime, date, time, binary).
 */
public class ColumnLookup {
	public static final String SYSTEM_DATA_TYPE = "SystemDataType";

	private final Column[] columns;

	public ColumnLookup(Column[] columns) {
		// A null array is kept as an empty one, so lookups give -1, null or VARCHAR instead of
		// failing.
		this.columns = columns == null ? new Column[0] : columns;
	}

	public Column[] getColumns() {
		return columns;
	}

	/** The position of the column of that name (and table, when given), or -1. */
	public int indexOf(String name, String table) {
		for (int i = 0; i < columns.length; i++) {
			// The first match wins; each column's name and label are both compared, ignoring case.
			if (columns[i].matches(name, table)) {
				return i;
			}
		}
		return -1;
	}

	public Column find(String name) {
		for (Column c : columns) {
			// With no table given, any table matches, so the first column of that name in any
			// table is returned.
			if (c.matches(name, null)) {
				return c;
			}
		}
		return null;
	}

	public boolean contains(String name) {
		return find(name) != null;
	}

	/** The column's SQL type (java.sql.Types); VARCHAR for an unknown column. */
	public int getSqlType(String name) {
		Column c = find(name);
		return c == null ? Types.VARCHAR : c.getDataType();
	}

	/** SystemDataType, TypeName, or one of the column's extra properties; null when unknown. */
	public String getProperty(String name, String property) {
		Column c = find(name);
		if (c == null) {
			return null;
		}
		// SystemDataType and TypeName are derived from the column's type and never read from its
		// properties.
		if (SYSTEM_DATA_TYPE.equalsIgnoreCase(property)) {
			return systemType(c.getDataType());
		}
		if ("TypeName".equalsIgnoreCase(property)) {
			return c.getTypeName();
		}
		return c.getProperty(property);
	}

	static String systemType(int sqlType) {
		// Types not listed, such as CHAR, VARCHAR or CLOB, give "string".
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "long";
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "double";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "decimal";
		case Types.BIT:
		case Types.BOOLEAN:
			return "bool";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "datetime";
		case Types.DATE:
			return "date";
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return "time";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return "binary";
		default:
			return "string";
		}
	}
}
