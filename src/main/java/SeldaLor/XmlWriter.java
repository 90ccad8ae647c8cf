package SeldaLor;

/** The job that sends the request's postdata to the service as a $batch and gives a row per part of the answer. */
public class XmlWriter implements Cursor {
	@Override
	public void execute(Context context) throws ConnectorException {
		// A new client per run; this class holds no state between calls.
		new ODataClient(context).executeBatch();
	}

	@Override
	public String getDescription() {
		return "$batch";
	}
}
