/*
 * Creates a view on a list with the Views AddView SOAP call and turns the View element found in
 * the response into a row through viewRow.
 */
package SeldaLor;

/** spsAddView: Views.AddView of a view named Name on the list, with Fields, Query, RowLimit, Type and IsDefault. */
public class AddViewOperation extends ViewChangeOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        // Without a RowLimit input the view gets 30; the limit is sent escaped inside a RowLimit
        // element marked Paged.
        String rowLimit = PlatformUtil.orDefault(input("RowLimit"), "30");
        org.w3c.dom.Element result = client.call("Views", "AddView", params("listName", list, "viewName", required("Name"))
            + xml("viewFields", PlatformUtil.orDefault(viewFields(), "<ViewFields/>")) + xml("query", PlatformUtil.orDefault(query(), "<Query/>"))
            + "<rowLimit><RowLimit Paged=\"TRUE\">" + PlatformUtil.escapeXml(rowLimit) + "</RowLimit></rowLimit>"
            + params("type", PlatformUtil.orDefault(input("Type"), "HTML"), "makeViewDefault", "" + PlatformUtil.parseBoolean(input("IsDefault"), false)));
        viewRow(list, SoapClient.find(result, "View"));
    }
}
