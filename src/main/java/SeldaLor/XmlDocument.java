package SeldaLor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML document addressed by simple paths of local names ("/feed/entry/content"), namespaces
 * ignored. select makes an element current; getText, getCount, getName and getValue then read
 * its text and its attributes (by local name).
 */
public class XmlDocument {
    private Element root;
    private Element current;

    public void load(String xml) throws InfoException {
        try {
            // Surrounding whitespace is trimmed before parsing; null is parsed as empty text.
            root = SoapClient.parse(xml == null ? "" : xml.trim());
        } catch (Exception e) {
            throw new InfoException("XML", "The answer is not XML: " + ErrorFactory.describe(e), e);
        }
        // Each load makes the root current again.
        current = root;
    }

    public Element getRoot() {
        return root;
    }

    /** The elements at the path; the first step must name the root element. */
    public List<Element> findAll(String path) {
        List<Element> found = new ArrayList<>();
        if (root == null || path == null) {
            return found;
        }
        // Leading slashes are dropped, so "/feed/entry" and "feed/entry" match alike.
        String[] steps = path.replaceAll("^/+", "").split("/");
        // The root name is compared ignoring case.
        if (steps.length == 0 || !steps[0].equalsIgnoreCase(localName(root))) {
            return found;
        }
        List<Element> level = new ArrayList<>();
        level.add(root);
        // Each step replaces the level with the matching children of every element on it, so
        // /feed/entry gives every entry of the feed.
        for (int i = 1; i < steps.length; i++) {
            List<Element> next = new ArrayList<>();
            for (Element e : level) {
                next.addAll(SoapClient.children(e, steps[i]));
            }
            level = next;
        }
        return level;
    }

    public boolean exists(String path) {
        return !findAll(path).isEmpty();
    }

    public void select(String path) throws InfoException {
        List<Element> found = findAll(path);
        if (found.isEmpty()) {
            throw new InfoException("XML", "The document has no element " + path + ".");
        }
        // The first match becomes current; on failure the old current element stays.
        current = found.get(0);
    }

    public String getText() {
        return current == null ? null : current.getTextContent();
    }

    /**
     * 0 when nothing is loaded.
     */
    public int getCount() {
        return current == null ? 0 : current.getAttributes().getLength();
    }

    /**
     * The index must be below getCount; prefixed attributes report their local name.
     */
    public String getName(int index) {
        Node a = current.getAttributes().item(index);
        return a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
    }

    public String getValue(int index) {
        return current.getAttributes().item(index).getNodeValue();
    }

    /** The attribute of the current element by local name, or null. */
    public String getAttribute(String name) {
        NamedNodeMap attrs = current == null ? null : current.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            // Case is ignored; the first match wins.
            if (name.equalsIgnoreCase(getName(i))) {
                return getValue(i);
            }
        }
        return null;
    }

    static String localName(Node n) {
        // Falls back to the node name for nodes built without namespace support, which have no
        // local name.
        return n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
    }
}
