package SeldaLor;

/** spsDeleteView: Views.DeleteView of the view viewid; the row names the view deleted. */
public class DeleteViewOperation extends ViewChangeOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        String view = required("viewid");
        call("Views", "DeleteView", "listName", list, "viewName", view);
        // The DeleteView result is not read. The row echoes the view and list that were given.
        context.setValue("viewid", view);
        context.setValue("list", list);
        context.setValue("Result", "Success");
        context.addRow();
    }
}
