package SeldaLor;

/** spsDownloadDocument: GETs a file of a library (RemoteFile: a name, a path or a URL) into the local File, or as base64 FileData. */
public class DownloadDocumentOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        // library may be absent, in which case RemoteFile alone has to locate the file.
        byte[] data = client.getFile(filePath(input("library"), required("RemoteFile")));
        save(data, "localfile", "File");
        context.setValue("Result", "Success");
        context.addRow();
    }
}
