/*
 * Reads an item's attachment URLs through Lists.GetAttachmentCollection and adds one row per URL,
 * with its file name and the item id.
 */
package SeldaLor;

import org.w3c.dom.Element;

/** spsListAttachments: the attachments of an item (Lists.GetAttachmentCollection), one row per URL. */
public class ListAttachmentsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        String item = required("itemid", "ItemId");
        Element result = call("Lists", "GetAttachmentCollection", "listName", list, "listItemID", item);
        for (Element a : SoapClient.children(SoapClient.find(result, "Attachments"), "Attachment")) {
            // The text is trimmed, so whitespace around the URL reaches neither the URL value nor
            // the Name derived from it.
            String url = a.getTextContent().trim();
            context.setValue("URL", url);
            context.setValue("Name", fileName(url));
            context.setValue("ItemID", item);
            context.addRow();
        }
    }
}
