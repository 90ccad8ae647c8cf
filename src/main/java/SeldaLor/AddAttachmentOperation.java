/*
 * Adds a local file as an attachment to a list item through the Lists AddAttachment SOAP call,
 * then writes one row holding the returned attachment URL and a Success result.
 */
package SeldaLor;

/** spsAddAttachment: Lists.AddAttachment of a local file to an item; the row gives the attachment's URL. */
public class AddAttachmentOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        String item = required("ItemId", "itemid");
        String file = required("File");
        // Without a Name input, the name comes from fileName applied to the path, with backslashes
        // first turned into forward slashes.
        String name = PlatformUtil.orDefault(input("Name"), fileName(file.replace('\\', '/')));
        String data = java.util.Base64.getEncoder().encodeToString(content("File"));
        String url = call("Lists", "AddAttachment", "listName", list, "listItemID", item, "fileName", name, "attachment", data).getTextContent().trim();
        context.setValue("URL", url);
        context.setValue("Result", "Success");
        context.addRow();
    }
}
