package SeldaLor;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Lists.GetListItems client. Settings it reads (through addParameter / configure):
 * IncludedFields (the ViewFields; empty asks for all), ViewName, RowLimit, ItemMarker (the
 * ListItemCollectionPositionNext to go on from), Subfolder ("*" for all folders), ExpandRecurrence
 * and QueryOptions (a whole QueryOptions element, used as given).
 */
public class ListItems extends SoapClient {
    private final RowListener listener;
    private String listName;
    private String query;
    private Vector<Element> rows = new Vector<>();
    private String nextPosition;
    private int currentRow = -1;
    private int currentField = -1;

    private Column[] columns = new Column[0];

    public ListItems(RowListener listener) {
        this.listener = listener;
        certificateCheck = listener == null ? null : listener::readBlob;
    }

    /** The column set of a list (for the CAML a query is turned into), with no listener. */
    public ListItems(Column[] columns) {
        this.listener = null;
        // Without a listener, execute reports rows to no one.
        this.columns = columns == null ? new Column[0] : columns;
    }

    /** The list's columns given to the constructor. */
    public Column[] getColumns() {
        return columns;
    }

    /** The column of that display name (ignoring case), or null. */
    public Column findColumn(String name) {
        for (Column c : columns) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    /** The CAML Query element, as text; null or empty for all items. */
    public void setQuery(String query) {
        this.query = query;
    }

    /** Sends GetListItems and keeps the rows it returns. */
    public void execute() {
        StringBuilder body = new StringBuilder(param("listName", listName));
        body.append(param("viewName", settings.get("ViewName")));
        if (!PlatformUtil.isEmpty(query)) {
            String q = query.trim();
            // A query already starting with "<Query" is used as given. Any other is wrapped, so
            // "<Where>..</Where>" becomes "<Query><Where>..</Where></Query>".
            body.append("<query>").append(q.startsWith("<Query") ? q : "<Query>" + q + "</Query>").append("</query>");
        }
        String fields = settings.get("IncludedFields");
        // Without IncludedFields no ViewFields element is sent at all.
        if (fields != null) {
            body.append("<viewFields><ViewFields>");
            for (String f : PlatformUtil.split(fields, true, ",")) {
                body.append("<FieldRef Name=\"").append(PlatformUtil.escapeXml(f)).append("\"/>");
            }
            body.append("</ViewFields></viewFields>");
        }
        body.append(param("rowLimit", settings.get("RowLimit")));
        String options = settings.get("QueryOptions");
        // A QueryOptions setting replaces everything built here, so ItemMarker, Subfolder and
        // ExpandRecurrence are then ignored.
        if (PlatformUtil.isEmpty(options)) {
            StringBuilder o = new StringBuilder("<QueryOptions>");
            String marker = settings.get("ItemMarker");
            if (!PlatformUtil.isEmpty(marker)) {
                o.append("<Paging ListItemCollectionPositionNext=\"").append(PlatformUtil.escapeXml(marker)).append("\"/>");
            }
            String folder = settings.get("Subfolder");
            // "*" reads every folder, recursively, instead of naming one Folder.
            if ("*".equals(folder)) {
                o.append("<ViewAttributes Scope=\"RecursiveAll\"/>");
            } else if (!PlatformUtil.isEmpty(folder)) {
                o.append("<Folder>").append(PlatformUtil.escapeXml(folder)).append("</Folder>");
            }
            if (PlatformUtil.parseBoolean(settings.get("ExpandRecurrence"), false)) {
                o.append("<ExpandRecurrence>TRUE</ExpandRecurrence>");
            }
            options = o.append("</QueryOptions>").toString();
        }
        body.append("<queryOptions>").append(options).append("</queryOptions>");
        Element result = call("Lists", "GetListItems", body.toString());
        Element data = find(result, "data");
        rows = data == null ? new Vector<>() : children(data, "row");
        nextPosition = data == null || !data.hasAttribute("ListItemCollectionPositionNext") ? null : data.getAttribute("ListItemCollectionPositionNext");
        // These are reset so no position from an earlier page is used.
        currentRow = -1;
        currentField = -1;
        for (int r = 0; r < rows.size(); r++) {
            // After the loop currentRow is left at the last row, so decodeField reads that row
            // until moveTo is called.
            currentRow = r;
            if (listener != null) {
                // The leaf name and unique id are reported without their "id;#" prefix, while
                // ows_ID is reported as sent.
                String leaf = decodeValue(rows.get(r).getAttribute("ows_FileLeafRef"));
                listener.setRowFields(r, decodeValue(rows.get(r).getAttribute("ows_UniqueId")), leaf, rows.get(r).getAttribute("ows_ID"));
            }
        }
    }

    /** The marker of the next page, or null on the last page. */
    public String getNextPosition() {
        return nextPosition;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getFieldCount(int row) {
        // This counts every attribute of the row element.
        return rows.get(row).getAttributes().getLength();
    }

    public void moveTo(int row, int field) {
        currentRow = row;
        currentField = field;
    }

    private Node field(int row) {
        // The field position comes from moveTo, not from the row argument, so call moveTo first.
        return rows.get(row).getAttributes().item(currentField);
    }

    /** The name of the current field of the row, as sent ("ows_Title"). */
    public String getFieldName(int row) {
        return field(row).getNodeName();
    }

    public String getFieldValue(int row) {
        return field(row).getNodeValue();
    }

    /** The attributes of a row, by name. */
    public Element getRow(int row) {
        return rows.get(row);
    }

    /** The value of an attribute reference ("./@ows_Name") on the current row, without its "id;#" prefix. */
    public String decodeField(String xpath) {
        // Before any row has been read, or past the last row, this gives null.
        if (currentRow < 0 || currentRow >= rows.size()) {
            return null;
        }
        return decodeValue(attribute(rows.get(currentRow), xpath));
    }

    /** "12;#Name" gives "Name"; values without the separator stay as they are. */
    static String decodeValue(String value) {
        if (value == null) {
            return null;
        }
        int i = value.indexOf(";#");
        // Only the part up to the first ";#" is dropped, so "12;#a;#b" gives "a;#b".
        return i >= 0 ? value.substring(i + 2) : value;
    }
}
