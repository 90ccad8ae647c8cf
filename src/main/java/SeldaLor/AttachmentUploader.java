/*
 * Uploads a local file as an attachment to a list item over a REST endpoint and records the
 * outcome. It builds the URL from the context's site, list title, item id and file name, then
 * sends the file bytes with an optional bearer token. It puts "Success" or "Failure" under
 * "Status" in the output, then completes the context.
 */
package SeldaLor;

public class AttachmentUploader implements Cursor {
	private String urlTemplate = "{0}/_api/web/lists/GetByTitle('{1}')/items({2})/AttachmentFiles/add(FileName='{3}')";

	@Override
	public void execute(Context context) throws InfoException {
		String siteUrl = context.getParameter("Url");
		String listTitle = context.getParameter("ListTitle");
		// Single quotes are doubled because the title sits inside a quoted literal in the URL, so
		// "Q1's" becomes "Q1''s" before encoding; any "+" left by the encoding is then rewritten
		// as "%20".
		listTitle = PlatformUtil.replace(listTitle, "'", "''");
		listTitle = PlatformUtil.urlEncode(listTitle);
		listTitle = PlatformUtil.replace(listTitle, "+", "%20");
		String itemId = context.getParameter("ItemId");
		String fileName = context.getParameter("FileName");
		fileName = PlatformUtil.replace(fileName, "'", "''");
		fileName = PlatformUtil.urlEncode(fileName);
		fileName = PlatformUtil.replace(fileName, "+", "%20");
		// Placeholders {0} to {3} are filled in array order; the item id goes in without escaping.
		String url = PlatformUtil.format(urlTemplate, new String[] {siteUrl, listTitle, itemId, fileName});
	
		HttpRequest httpRequest = new HttpRequest(context.getConnection());
		HttpResponse httpResponse = new HttpResponse(httpRequest);
		// The Authorization header is set only when a non-empty token is supplied.
		if (!PlatformUtil.isNullOrEmpty(context.getParameter("OAuthAccessToken")))
			httpRequest.setAuthorization("Bearer " + context.getParameter("OAuthAccessToken"));
		httpRequest.setAccept("application/json;odata=verbose");
		httpRequest.setContentType("application/json;odata=verbose");
		httpRequest.setUrl(url);
		// The file's bytes are POSTed to the item's AttachmentFiles/add.
		httpResponse.setBody(readFile(context.getParameter("InputFilePath")));
		httpResponse.execute();
		// Only 200 counts as success; any other code, such as 201, yields "Failure".
		if (httpResponse.getStatusCode() == 200) {
			context.getOutput().put("Status", "Success");
		}
		else {
			// request did not return 200
			context.getOutput().put("Status", "Failure");
		}
		// Reached only when nothing above threw, for example readFile.
		context.complete();
	}

	private static byte[] readFile(String path) throws InfoException {
		try {
			return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
		} catch (Exception e) {
			// Any read failure, including a missing or null path, becomes an InfoException with
			// code "500" naming the path.
			throw new InfoException("500", "Cannot read the file to attach " + path + ": " + PlatformUtil.getMessage(e), e);
		}
	}

	@Override
	public String getDescription() {
		return null;
	}
}
