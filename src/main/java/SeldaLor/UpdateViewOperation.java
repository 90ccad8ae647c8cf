/*
 * Builds the View properties from the Name and IsDefault inputs and sends them to Views.UpdateView
 * together with the query, the view fields and an optional row limit. The View element in the
 * answer is then written as a row.
 */
package SeldaLor;

/** spsUpdateView: Views.UpdateView of the view viewid: its name (Name), default flag, Fields, Query and RowLimit when given. */
public class UpdateViewOperation extends ViewChangeOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        StringBuilder props = new StringBuilder("<View");
        if (input("Name") != null) {
            props.append(" DisplayName=\"").append(PlatformUtil.escapeXml(input("Name"))).append('"');
        }
        if (input("IsDefault") != null) {
            // Any given IsDefault is written as TRUE or FALSE, with false as the parse default.
            props.append(" DefaultView=\"").append(PlatformUtil.parseBoolean(input("IsDefault"), false) ? "TRUE" : "FALSE").append('"');
        }
        String rowLimit = input("RowLimit");
        // When RowLimit is absent the rowLimit element is left out; when it is given, it is
        // escaped and marked as paged.
        org.w3c.dom.Element result = client.call("Views", "UpdateView", params("listName", list, "viewName", required("viewid"))
            + xml("viewProperties", props.append("/>").toString()) + xml("query", query()) + xml("viewFields", viewFields())
            + (rowLimit == null ? "" : "<rowLimit><RowLimit Paged=\"TRUE\">" + PlatformUtil.escapeXml(rowLimit) + "</RowLimit></rowLimit>"));
        viewRow(list, SoapClient.find(result, "View"));
    }
}
