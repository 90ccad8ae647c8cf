package SeldaLor;

import java.sql.Types;

/**
 * The engine's own schema table, sys_schemas, which lists the catalogs and schemas of a
 * connection; its columns are answered without the data source.
 */
public final class SystemSchema {
	public static final String TABLE = "sys_schemas";
	private static final SystemSchema INSTANCE = new SystemSchema();

	/**
	 * Three text columns, in this order. getColumns builds a new Column from each one on every
	 * call, so this shared array is never handed out.
	 */
	private final Column[] columns = {
		new ColumnInfo(TABLE, "CatalogName", Types.VARCHAR),
		new ColumnInfo(TABLE, "SchemaName", Types.VARCHAR),
		new ColumnInfo(TABLE, "Description", Types.VARCHAR) };

	private SystemSchema() {
	}

	public static SystemSchema getInstance() {
		return INSTANCE;
	}

	/**
	 * Case is ignored, so SYS_SCHEMAS matches too. A null table gives false.
	 */
	public static boolean isSystemSchema(String table) {
		return TABLE.equalsIgnoreCase(table);
	}

	public Column[] getColumns() {
		Column[] copy = new Column[columns.length];
		for (int i = 0; i < columns.length; i++) {
			copy[i] = new Column(columns[i]);
		}
		return copy;
	}
}
