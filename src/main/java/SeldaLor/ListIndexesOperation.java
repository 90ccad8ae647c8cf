package SeldaLor;

/**
 * The coreListIndexes operation (sys_indexes): the key columns of each table of the connection
 * (TableName keeps one table), each a row of the table's primary index.
 */
public class ListIndexesOperation implements Cursor {
	public void execute(Context context) throws ConnectorException {
		ConnectionContext connection = (ConnectionContext) context.getObject("connection");
		String only = context.getInput("TableName");
		for (String table : connection.getListMetadata().getTableNames()) {
			// An empty or missing TableName keeps every table. The name is compared ignoring case.
			if (!PlatformUtil.isEmpty(only) && !only.equalsIgnoreCase(table)) {
				continue;
			}
			for (Column c : connection.getTableColumns(table)) {
				// Only key columns give rows, so a table without a key gives none.
				if (c.isKey()) {
					// Every row describes the same index, named PrimaryKey: unique, primary and
					// ascending.
					context.setValue("IndexName", "PrimaryKey");
					context.setValue("ColumnName", c.getName());
					context.setValue("CatalogName", connection.getCatalogName());
					context.setValue("SchemaName", connection.getSchemaName());
					context.setValue("TableName", table);
					context.setValue("IsUnique", "true");
					context.setValue("IsPrimary", "true");
					context.setValue("Type", c.getTypeName());
					context.setValue("SortOrder", "A");
					context.addRow();
				}
			}
		}
	}

	public String getDescription() {
		return "coreListIndexes";
	}
}
