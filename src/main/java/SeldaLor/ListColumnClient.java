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
    }

    @Override
    protected boolean acceptServerCertificate(byte[] der, boolean accepted) {
        if (callback == null) {
            return accepted;
        }
        boolean[] rc = {accepted};
        callback.onCertificate(der, url, null, null, rc);
        return rc[0];
    }

    public void loadLists() {
        Element result = call("Lists", "GetListCollection", "");
        Element root = find(result, "Lists");
        lists = root == null ? new Vector<>() : children(root, "List");
        if (callback != null) {
            for (Element l : lists) {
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
        return attribute(lists.get(index), name);
    }

    public void loadColumns(String listName) {
        Element result = call("Lists", "GetList", param("listName", listName));
        Element fields = find(result, "Fields");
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

    public void removeColumn(int index) {
        columns.remove(index);
    }
}
