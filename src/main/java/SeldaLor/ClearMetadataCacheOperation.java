package SeldaLor;

/**
 * The coreClearMetadataCache operation (SYS_CLEARMETADATACACHE): the connection forgets the
 * tables and columns it has read, and the engine the columns it keeps for the connection's data
 * source, so both are read again from the site.
 */
public class ClearMetadataCacheOperation implements Cursor {
	public void execute(Context context) throws ConnectorException {
		ConnectionContext connection = (ConnectionContext) context.getObject("connection");
		// Both steps are needed: refreshing the connection alone leaves the engine's columns for
		// the data source.
		connection.refresh();
		SchemaCache.clear(connection.getDataSource());
	}

	public String getDescription() {
		return "coreClearMetadataCache";
	}
}
