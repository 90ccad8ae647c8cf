/*
 * Deletes the list named by the required list input, then reports success.
 */
package SeldaLor;

/** spsDeleteList: Lists.DeleteList. */
public class DeleteListOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        call("Lists", "DeleteList", "listName", required("list"));
        success();
    }
}
