package SeldaLor;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * spsListItems: the items of a list with all their fields (Lists.GetListItems), a page at a time.
 * The nextpage input ("marker\ncount", the rows@next of the last row before) goes on from where the
 * previous page ended; the last row of a page that has a next one carries the marker of that page
 * and the count of rows given so far.
 */
public class ListItemsOperation extends SoapOperation {
    protected String listName() throws InfoException {
        return required("list");
    }

    /** The folder of the list to read, or null for its root. */
    protected String folder() {
        return input("folder");
    }

    @Override
    protected void run() throws ConnectorException {
        String list = listName();
        // nextpage is split at the newline into marker and count. A missing count is 0, and a
        // missing marker starts from the first page.
        String[] next = PlatformUtil.split(PlatformUtil.orDefault(input("nextpage"), ""), "\n");
        String marker = next.length > 0 ? next[0] : "";
        int given = next.length > 1 ? PlatformUtil.parseInt(next[1], 0) : 0;
        StringBuilder options = new StringBuilder("<QueryOptions>");
        if (!marker.isEmpty()) {
            options.append("<Paging ListItemCollectionPositionNext=\"").append(PlatformUtil.escapeXml(marker)).append("\"/>");
        }
        // folder() is called twice, once for the check and once for the value.
        if (folder() != null) {
            options.append("<Folder>").append(PlatformUtil.escapeXml(folder())).append("</Folder>");
        }
        options.append("</QueryOptions>");
        String query = input("CAMLQuery", "query");
        // The query is inserted as given, neither escaped nor wrapped. The empty ViewFields asks
        // for all fields.
        Element result = client.call("Lists", "GetListItems", SoapClient.param("listName", list)
            + (query == null ? "" : "<query>" + query + "</query>") + "<viewFields><ViewFields/></viewFields>"
            + SoapClient.param("rowLimit", input("maxresults", "pagesize")) + "<queryOptions>" + options + "</queryOptions>");
        Element data = SoapClient.find(result, "data");
        Vector<Element> rows = data == null ? new Vector<>() : SoapClient.children(data, "row");
        String position = data == null || !data.hasAttribute("ListItemCollectionPositionNext") ? null : data.getAttribute("ListItemCollectionPositionNext");
        // A page without rows adds nothing and gives no nextpage.
        for (int i = 0; i < rows.size(); i++) {
            itemRow(rows.get(i));
            // Only the last row of a page that has a next one carries nextpage. For example, 100
            // rows given before plus 50 now gives "marker\n150".
            if (i == rows.size() - 1 && !PlatformUtil.isEmpty(position)) {
                context.setValue("nextpage", position + "\n" + (given + rows.size()));
            }
            context.addRow();
        }
    }
}
