/*
 * Fetches SharePoint list views over the Views SOAP service and holds one view's details. Set
 * listName before either load, and viewId before loadView, because both calls send those fields.
 * loadView calls GetView, finds the returned View element and overwrites this object's fields from
 * its attributes, its Query child and its FieldRef names. loadViews calls GetViewCollection and
 * passes each View to the callback without changing this object's fields. The same callback also
 * decides whether an untrusted server certificate is accepted.
 */
package SeldaLor;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A view of a list and the Views client that reads it: loadView (GetView) fills this object with
 * the view named by its id, loadViews (GetViewCollection) reports each view of the list.
 */
public class SharePointView extends SoapClient {
    /**
     * May be null; loadViews then reports nothing.
     */
    private final ListViewCallback callback;
    private String viewId;
    private String name;
    private String fields;
    private String listName;
    private boolean isDefault;
    private String query;
    private String type;

    public SharePointView() {
        this(null);
    }

    public SharePointView(ListViewCallback callback) {
        this.callback = callback;
        // With no callback, certificateCheck stays null, so acceptServerCertificate keeps the
        // JDK's own trust verdict.
        certificateCheck = callback == null ? null : callback::onCertificate;
    }

    public void loadView() {
        // The viewId goes out as viewName; find takes the first View element at any depth of the
        // GetViewResult, in any namespace.
        Element view = find(call("Views", "GetView", param("listName", listName) + param("viewName", viewId)), "View");
        if (view == null) {
            throw new WrappedProtocolException(new ProtocolException(0, "The view " + viewId + " was not returned."));
        }
        // viewId is replaced by the Name the server returns; DOM getAttribute gives "" for a
        // missing attribute, never null.
        viewId = view.getAttribute("Name");
        name = view.getAttribute("DisplayName");
        type = view.getAttribute("Type");
        // Case-insensitive, so "true" also counts; a missing or other value gives false.
        isDefault = "TRUE".equalsIgnoreCase(view.getAttribute("DefaultView"));
        Element q = child(view, "Query");
        // Without a Query child the query is "", not null.
        query = q == null ? "" : innerXml(q);
        Element vf = child(view, "ViewFields");
        StringBuilder sb = new StringBuilder();
        if (vf != null) {
            for (Element f : children(vf, "FieldRef")) {
                // Comma-joined with no spaces: FieldRefs Title and Modified give "Title,Modified";
                // no ViewFields gives "".
                sb.append(sb.length() > 0 ? "," : "").append(f.getAttribute("Name"));
            }
        }
        fields = sb.toString();
    }

    public void loadViews() {
        Element views = find(call("Views", "GetViewCollection", param("listName", listName)), "Views");
        // A missing Views element gives an empty list, so the callback is not called.
        Vector<Element> list = views == null ? new Vector<>() : children(views, "View");
        if (callback != null) {
            for (Element v : list) {
                callback.onViewRead(v.getAttribute("Name"), v.getAttribute("DisplayName"), "", v.getAttribute("Type"),
                    "TRUE".equalsIgnoreCase(v.getAttribute("DefaultView")));
            }
        }
    }

    private static String innerXml(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            sb.append(toXml(n));
        }
        return sb.toString();
    }

    private static String toXml(Node n) {
        // Text, CDATA and comment nodes all come out as their escaped text content.
        if (!(n instanceof Element)) {
            return PlatformUtil.escapeXml(n.getTextContent());
        }
        Element e = (Element) n;
        StringBuilder sb = new StringBuilder("<").append(e.getTagName());
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            // Namespace declarations are left out of the copied query; prefixed tag names keep
            // their prefix through getTagName.
            if (!a.getNodeName().startsWith("xmlns")) {
                sb.append(' ').append(a.getNodeName()).append("=\"").append(PlatformUtil.escapeXml(a.getNodeValue())).append('"');
            }
        }
        // Recursive; an empty element is written as an open and close tag pair, never
        // self-closing.
        return sb.append('>').append(innerXml(e)).append("</").append(e.getTagName()).append('>').toString();
    }

    public String getViewId() { return viewId; }

    public void setViewId(String viewId) { this.viewId = viewId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getFields() { return fields; }

    public void setFields(String fields) { this.fields = fields; }

    public String getListName() { return listName; }

    public void setListName(String listName) { this.listName = listName; }

    public boolean isDefault() { return isDefault; }

    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }

    public String getQuery() { return query; }

    public void setQuery(String query) { this.query = query; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }
}
