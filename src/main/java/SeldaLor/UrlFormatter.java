package SeldaLor;

/**
 * The job that gives the URL a request goes to, as its row's "url": for a urltype (entityhref,
 * insert, metadata, ...) the URL the OData client builds from the inputs, else the service URL
 * (with a trailing slash).
 */
public class UrlFormatter implements Cursor {
	@Override
	public void execute(Context context) throws ConnectorException {
		String url = PlatformUtil.orDefault(context.getValue("url"), "");
		String type = context.getValue("urltype");
		// With a urltype the client builds the whole URL, so no slash is added.
		if (!PlatformUtil.isEmpty(type)) {
			url = new ODataClient(context).buildUrl(url, type);
		} else if (!url.isEmpty() && !url.endsWith("/")) {
			url += "/";
		}
		context.setValue("url", url);
		context.addRow();
	}

	@Override
	public String getDescription() {
		return "url";
	}
}
