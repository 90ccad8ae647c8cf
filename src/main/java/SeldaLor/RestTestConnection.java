package SeldaLor;

/** The sharepointrestadoTestConnection operation (the REST sys_connect): the service's tables are read again, which fails when the site can't be reached. */
public class RestTestConnection implements Cursor {
	public void execute(Context context) throws ConnectorException {
		ConnectionContext connection = (ConnectionContext) context.getObject("connection");
		// The table list is cleared and then read again from the site.
		connection.refresh();
		connection.getListMetadata();
	}

	public String getDescription() {
		return "sharepointrestadoTestConnection";
	}
}
