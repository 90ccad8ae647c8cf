package SeldaLor;

/** spsListVersions: the versions of a file (Versions.GetVersions) as the FileVersions columns: ID (the version), Url, Date, CreateBy, Size, Comments. */
public class ListVersionsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String file = fileUrl(input("library"), required("RemoteFile", "File", "FileName"));
        // The reply's version, created and createdBy attributes become the ID, Date and CreateBy
        // columns.
        rows(call("Versions", "GetVersions", "fileName", file), "result", "version", "ID", "created", "Date", "createdBy", "CreateBy");
    }
}
