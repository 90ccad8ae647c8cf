/*
 * Builds a single List element from the inputs named in PROPERTIES, hands it to updateList for the
 * list given as "list", and then writes a success row.
 */
package SeldaLor;

/** spsUpdateList: Lists.UpdateList with the list properties given (Title, Description, EnableVersioning, ...). */
public class UpdateListOperation extends ListSchemaOperation {
    private static final String[] PROPERTIES = {"AllowMultiResponses", "Description", "Direction", "EnableAssignedToEmail", "EnableAttachments",
        "EnableModeration", "EnableVersioning", "Hidden", "MultipleDataList", "Ordered", "ShowUser", "Title"};

    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        StringBuilder props = new StringBuilder("<List");
        for (String p : PROPERTIES) {
            // Description, Title and Direction go through attribute and every other property
            // through flag, each reading the input of the same name; attributes follow the order
            // of PROPERTIES.
            props.append(p.equals("Description") || p.equals("Title") || p.equals("Direction") ? attribute(p, p) : flag(p, p));
        }
        updateList(list, props.append("/>").toString(), null, null, null);
        success();
    }
}
