package SeldaLor;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Collects the characters of an XML response and, when it is finished, pushes one row per
 * element at the repeat path ("/feed/entry"): the text of each leaf element under it by local
 * name (the first one of a name wins), and its attributes as "@name". Names in the map given to
 * configure are renamed on output.
 */
public class XmlResponseHandler {
    private final Context context;
    private final StringBuilder text = new StringBuilder();
    private boolean namespaceAware;
    private String repeatPath = "/";
    private Hashtable names = new Hashtable();
    private boolean pushRows = true;
    private String contentType = "";

    public XmlResponseHandler(Context context) {
        this.context = context;
    }

    public void setNamespaceAware(boolean aware) {
        namespaceAware = aware;
    }

    /** The renames (name → output name), the repeat path, and whether rows are pushed. */
    public void configure(Hashtable renames, String repeatPath, boolean pushRows) {
        this.names = renames == null ? new Hashtable() : renames;
        this.repeatPath = PlatformUtil.isEmpty(repeatPath) ? "/" : repeatPath;
        this.pushRows = pushRows;
    }

    public void setContentType(String type) {
        contentType = type == null ? "" : type;
    }

    public void characters(char[] chars, int start, int length) {
        text.append(chars, start, length);
    }

    public void finish() throws InfoException {
        // Whitespace-only or empty input yields no rows.
        String xml = text.toString().trim();
        if (xml.isEmpty()) {
            return;
        }
        // An empty content type skips this check; any type containing "xml" in any case passes,
        // such as "application/atom+xml".
        if (!contentType.isEmpty() && !contentType.toLowerCase().contains("xml")) {
            throw new InfoException("ExecuteRequest", "The answer is not XML (" + contentType + ").");
        }
        XmlDocument doc = new XmlDocument();
        doc.load(xml);
        // The default path "/" gives one row, built from the root element.
        java.util.List<Element> found = repeatPath.equals("/") ? java.util.List.of(doc.getRoot()) : doc.findAll(repeatPath);
        for (Element e : found) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                org.w3c.dom.Node a = e.getAttributes().item(i);
                // Both the default "xmlns" and prefixed "xmlns:p" declarations are left out of the
                // row.
                if (!a.getNodeName().startsWith("xmlns")) {
                    // The "@" prefix keeps an attribute apart from a child element of the same
                    // name.
                    row.put("@" + (namespaceAware ? XmlDocument.localName(a) : a.getNodeName()), a.getNodeValue());
                }
            }
            collect(e, row);
            for (Map.Entry<String, String> v : row.entrySet()) {
                // Renames are looked up by the row key as built, so attribute renames need the "@"
                // in the key.
                Object rename = names.get(v.getKey());
                context.setValue(rename == null ? v.getKey() : rename.toString(), v.getValue());
            }
            if (pushRows) {
                context.pushRow();
            }
        }
        // Cleared after the last row, so the next response starts empty.
        text.setLength(0);
    }

    private void collect(Element parent, Map<String, String> row) {
        for (Element c : SoapClient.children(parent, null)) {
            // An element with no child elements is a leaf, even when it has no text.
            if (SoapClient.children(c, null).isEmpty()) {
                String name = namespaceAware ? XmlDocument.localName(c) : c.getNodeName();
                // Children are walked depth first, so the first leaf of a name in document order
                // wins.
                row.putIfAbsent(name, c.getTextContent());
            } else {
                collect(c, row);
            }
        }
    }
}
