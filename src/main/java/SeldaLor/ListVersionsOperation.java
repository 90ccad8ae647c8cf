package SeldaLor;

/** spsListVersions: the versions of a file (Versions.GetVersions): version, url, created, createdBy, size, comments. */
public class ListVersionsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String file = fileUrl(input("library"), required("RemoteFile", "File", "FileName"));
        rows(call("Versions", "GetVersions", "fileName", file), "result");
    }
}
