package SeldaLor;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The Lists client for the lists of a site (GetListCollection) and the fields of one list
 * (GetList). The fields read stay available by position until the next load.
 */
public class ListColumnClient extends SoapClient {
    private final ListFieldCallback callback;
    private Vector<Element> lists = new Vector<>();
    private Vector<Element> columns = new Vector<>();

    public ListColumnClient(ListFieldCallback callback) {
        this.callback = callback;
        // Without a callback there is no certificate check; otherwise the callback's onCertificate
        // decides.
        certificateCheck = callback == null ? null : callback::onCertificate;
    }

    public void loadLists() {
        Element result = call("Lists", "GetListCollection", "");
        Element root = find(result, "Lists");
        // An answer without a Lists element leaves no lists rather than keeping the earlier ones.
        lists = root == null ? new Vector<>() : children(root, "List");
        if (callback != null) {
            for (Element l : lists) {
                // A missing or unreadable ServerTemplate becomes 100 and ItemCount becomes 0.
                // Hidden becomes the flags value 1 or 0, and Title is passed as both name and
                // title.
                callback.onListRead(l.getAttribute("ID"), PlatformUtil.parseInt(l.getAttribute("ServerTemplate"), 100),
                    PlatformUtil.parseBoolean(l.getAttribute("Hidden"), false) ? 1 : 0, l.getAttribute("Title"), l.getAttribute("Title"),
                    l.getAttribute("DefaultViewUrl"), l.getAttribute("Description"), PlatformUtil.parseInt(l.getAttribute("ItemCount"), 0),
                    l.getAttribute("BaseType"));
            }
        }
    }

    public int getListCount() {
        return lists.size();
    }

    /** An attribute of a list read by loadLists ("Title", "ID", "ServerTemplate", ...), or null. */
    public String getListAttribute(int index, String name) {
        // The index must be below getListCount.
        return attribute(lists.get(index), name);
    }

    public void loadColumns(String listName) {
        Element result = call("Lists", "GetList", param("listName", listName));
        Element fields = find(result, "Fields");
        // Loading replaces the earlier fields, and any changes made to them but not yet sent are
        // lost.
        columns = fields == null ? new Vector<>() : children(fields, "Field");
        if (callback != null) {
            // a copy: the callback may remove columns while they are reported
            for (Element f : new Vector<>(columns)) {
                callback.onColumnRead(f.getAttribute("ID"), f.getAttribute("Name"), f.getAttribute("Type"),
                    PlatformUtil.parseBoolean(f.getAttribute("Hidden"), false), f.getAttribute("DisplayName"));
            }
        }
    }

    public int getColumnCount() {
        return columns.size();
    }

    /** An attribute of a field read by loadColumns ("Name", "Type", "ReadOnly", ...), or null. */
    public String getColumnAttribute(int index, String name) {
        return attribute(columns.get(index), name);
    }

    /**
     * Later fields move down one index. A removed field is not sent by updateList.
     */
    public void removeColumn(int index) {
        columns.remove(index);
    }

    // ---- changes to a loaded field, sent by updateList

    public void setDisplayName(int index, String value) { columns.get(index).setAttribute("DisplayName", value); }

    /**
     * These setters only change the loaded field; nothing reaches the site until updateList.
     */
    public void setColumnType(int index, String value) { columns.get(index).setAttribute("Type", value); }

    public void setMaxLength(int index, int value) { columns.get(index).setAttribute("MaxLength", String.valueOf(value)); }

    public void setPrimaryKey(int index, boolean value) { columns.get(index).setAttribute("PrimaryKey", value ? "TRUE" : "FALSE"); }

    public void setReadOnly(int index, boolean value) { columns.get(index).setAttribute("ReadOnly", value ? "TRUE" : "FALSE"); }

    public void setRequired(int index, boolean value) { columns.get(index).setAttribute("Required", value ? "TRUE" : "FALSE"); }

    public void setDefaultValue(int index, String value) { columns.get(index).setAttribute("Default", value); }

    /**
     * Sends the loaded fields, as they are now, as the updateFields of Lists.UpdateList; a field
     * the site refuses is thrown with its error text and code.
     */
    public void updateList(String listName) {
        StringBuilder fields = new StringBuilder("<Fields>");
        // Method IDs count from 1 in field order, so a failed method's ID gives the field's
        // position plus one.
        int id = 1;
        for (Element f : columns) {
            fields.append("<Method ID=\"").append(id++).append("\"><Field");
            // Only these attributes are sent, when present, in this order; ID, Hidden and any
            // other attributes read from the site are not sent.
            for (String a : new String[] {"Name", "DisplayName", "Type", "Required", "MaxLength", "ReadOnly", "PrimaryKey"}) {
                if (f.hasAttribute(a)) {
                    fields.append(' ').append(a).append("=\"").append(PlatformUtil.escapeXml(f.getAttribute(a))).append('"');
                }
            }
            fields.append('>');
            // The default value goes as a child element, not as an attribute.
            if (f.hasAttribute("Default")) {
                fields.append("<Default>").append(PlatformUtil.escapeXml(f.getAttribute("Default"))).append("</Default>");
            }
            fields.append("</Field></Method>");
        }
        fields.append("</Fields>");
        Element result = call("Lists", "UpdateList", param("listName", listName) + "<updateFields>" + fields + "</updateFields>");
        checkResults(result);
    }

    /** Throws the first failed method of an UpdateList answer with its error text and code. */
    static void checkResults(Element result) {
        for (Element m : allMethods(result)) {
            String code = text(m, "ErrorCode");
            // An ErrorCode of 0x00000000 means success, and a method with no ErrorCode passes too;
            // only the first failure is thrown.
            if (code != null && !code.trim().equals("0x00000000")) {
                String message = text(m, "ErrorText");
                throw new WrappedProtocolException(new ProtocolException(200, (message == null ? "The list update failed." : message.trim()) + " (" + code.trim() + ")"));
            }
        }
    }

    private static Vector<Element> allMethods(Element e) {
        Vector<Element> out = new Vector<>();
        // Every depth is searched, so Method elements are found however the answer nests them. The
        // children of a Method are not searched.
        for (Element c : children(e, null)) {
            if ("Method".equalsIgnoreCase(c.getLocalName())) {
                out.add(c);
            } else {
                out.addAll(allMethods(c));
            }
        }
        return out;
    }
}
