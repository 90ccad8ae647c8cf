package SeldaLor;

/** spsDiscardCheckOutDocument: Lists.UndoCheckOut, which releases the lock and drops the changes. */
public class DiscardCheckOutDocumentOperation extends CheckOutDocumentOperation {
    @Override
    protected void run() throws ConnectorException {
        // library may be absent; only RemoteFile is required.
        String url = fileUrl(input("library"), required("RemoteFile"));
        checked(call("Lists", "UndoCheckOut", "pageUrl", url), "undo the check out of", url);
    }
}
