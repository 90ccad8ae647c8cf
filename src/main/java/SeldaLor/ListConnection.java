package SeldaLor;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The Lists.GetVersionCollection client: readField reads the values one field of one item had in
 * each version, newest first, and reports each through the listener.
 */
public class ListConnection extends SoapClient {
    private final ReaderListener listener;
    private Element current;

    public ListConnection(ReaderListener listener) {
        this.listener = listener;
        // Without a listener there is no certificate check; otherwise the listener's onBinary
        // decides.
        certificateCheck = listener == null ? null : listener::onBinary;
    }

    public void readField(String listId, String itemId, String fieldName) {
        Element result = call("Lists", "GetVersionCollection",
            param("strlistID", listId) + param("strlistItemID", itemId) + param("strFieldName", fieldName));
        Element versions = find(result, "Versions");
        Vector<Element> list = versions == null ? new Vector<>() : children(versions, "Version");
        // onStart and onEnd are always sent, even when the item has no versions.
        listener.onStart(fieldName);
        for (int i = 0; i < list.size(); i++) {
            // current holds the version being reported, so formatValue reads that version; it is
            // cleared once the loop ends.
            current = list.get(i);
            listener.onIndex(i, "Version");
            // The field's value is read through its XPath attribute form.
            listener.onValueEvent(i, fieldName, "Version", attribute(current, SharePointSettings.toXPathAttribute(fieldName)));
        }
        current = null;
        listener.onEnd("Versions");
    }

    /** The value of an attribute reference ("./@Title") on the version being reported. */
    public String formatValue(String xpath) {
        return attribute(current, xpath);
    }
}
