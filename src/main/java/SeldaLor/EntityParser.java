package SeldaLor;

/**
 * Reads the columns of a SharePoint table from the connection's metadata (sys_tablecolumns),
 * as engine columns: the display name (also the column's value), the SQL type, the flags, and the
 * properties internalcolumnname, other:datasourcedatatype, filterable and description.
 */
public class EntityParser {
	/** The columns of the table; site and list name where the table lies (null for the connection's own site). */
	public static Column[] getColumns(SharePointService service, String site, String list, String table) throws InfoException {
		if (!(service instanceof ConnectionContext)) {
			throw new InfoException("SharePoint Exception", "The columns of " + table + " can only be read through a SharePoint connection.");
		}
		return ((ConnectionContext) service).getTableColumns(table);
	}
}
