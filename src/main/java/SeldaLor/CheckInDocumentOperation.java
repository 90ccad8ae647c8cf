package SeldaLor;

/**
 * spsCheckInDocument: Lists.CheckInFile (a major version) with the Comment input; with a local
 * file (localfile) its content is first PUT over the document.
 */
public class CheckInDocumentOperation extends CheckOutDocumentOperation {
    @Override
    protected void run() throws ConnectorException {
        // The library and file are joined into one path here, so fileUrl below gets a null
        // library.
        String path = filePath(input("library"), required("RemoteFile"));
        if (input("localfile") != null) {
            client.putFile(path, content("localfile"));
        }
        String url = fileUrl(null, path);
        // A missing Comment is sent as an empty string; CheckinType 1 asks for a major version.
        checked(call("Lists", "CheckInFile", "pageUrl", url, "comment", PlatformUtil.orDefault(input("Comment"), ""), "CheckinType", "1"), "check in", url);
    }
}
