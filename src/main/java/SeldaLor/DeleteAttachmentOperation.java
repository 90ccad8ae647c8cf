package SeldaLor;

/**
 * spsDeleteAttachment: Lists.DeleteAttachment by the attachment's URL (".../Attachments/{item}/{file}");
 * the item id is taken from the URL unless given.
 */
public class DeleteAttachmentOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        String url = required("URL");
        String item = input("itemid", "ItemId");
        if (item == null) {
            // Trailing empty strings are dropped, so a trailing "/" still leaves the file name
            // last.
            String[] parts = url.split("/");
            // ".../Attachments/12/a.txt" gives item "12"; "attachments" also matches.
            if (parts.length < 3 || !parts[parts.length - 3].equalsIgnoreCase("Attachments")) {
                throw ErrorBuilder.create("SharePointException", "The URL {0} is not the URL of an attachment.", new Object[] {url});
            }
            item = parts[parts.length - 2];
        }
        call("Lists", "DeleteAttachment", "listName", list, "listItemID", item, "url", url);
        success();
    }
}
