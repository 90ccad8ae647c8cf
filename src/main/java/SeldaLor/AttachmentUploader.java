package SeldaLor;

public class AttachmentUploader implements Cursor {
	private String urlTemplate = "{0}/_api/web/lists/GetByTitle('{1}')/items({2})/AttachmentFiles('{3}')";

	@Override
	public void process(Context context) throws InfoException {
		String siteUrl = (String)context.getParameter("Url");
		String listTitle = (String)context.getParameter("ListTitle");
		// Single quotes are doubled to escape them inside the quoted OData literal, and this must
		// happen before URL encoding.
		listTitle = PlatformUtil.replace(listTitle, "'", "''");
		listTitle = PlatformUtil.urlEncode(listTitle);
		// URL encoding turns spaces into "+", but in a path they must be "%20".
		listTitle = PlatformUtil.replace(listTitle, "+", "%20");
		String itemId = (String)context.getParameter("ItemId");
		String fileName = (String)context.getParameter("FileName");
		fileName = PlatformUtil.replace(fileName, "'", "''");
		fileName = PlatformUtil.urlEncode(fileName);
		fileName = PlatformUtil.replace(fileName, "+", "%20");
		// The template field is overwritten with the formatted URL, so a second call on the same
		// instance has no placeholders left to fill.
		urlTemplate = PlatformUtil.format(urlTemplate, new String[] {siteUrl, listTitle, itemId, fileName});
	
		HttpRequest httpRequest = new HttpRequest(context.getConnection());
		HttpResponse httpResponse = new HttpResponse(httpRequest);
		httpRequest.setAuthorization("Bearer " + (String)context.getParameter("OAuthAccessToken"));
		httpRequest.setAccept("application/json;odata=verbose");
		httpRequest.setContentType("application/json;odata=verbose");
		httpRequest.setUrl(urlTemplate);
		httpResponse.execute();
		// Any status other than 200 counts as failure, including other 2xx codes.
		if (httpResponse.getStatusCode() == 200) {
			context.getOutput().put("Status", "Success");
		}
		else {
			// request did not return 200
			context.getOutput().put("Status", "Failure");
		}
		context.complete();
	}

	@Override
	public String getDescription() {
		return null;
	}
}
