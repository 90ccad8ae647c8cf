package SeldaLor;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * spsUpdateItem: adds, changes or deletes one item of a list with Lists.UpdateListItems. The
 * command is New without an item id and Update with one, unless the cmd input names it (New,
 * Update or Delete). Every input named like a writable field of the list (its internal or its
 * display name, in any case) is sent as that field's value. The row written is the item as the
 * site returns it.
 */
public class UpdateItemOperation extends SoapOperation {
    private final String command;

    public UpdateItemOperation() {
        this(null);
    }

    protected UpdateItemOperation(String command) {
        this.command = command;
    }

    @Override
    protected void run() throws ConnectorException {
        String list = required("list", "table");
        String id = input("itemid", "ID");
        // A command fixed by a subclass always wins over the cmd input.
        String cmd = command != null ? command : PlatformUtil.orDefault(input("cmd"), id == null ? "New" : "Update");
        // Update and Delete need an item id. Only New may go without one.
        if (!cmd.equals("New") && id == null) {
            throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] {"ID"});
        }
        StringBuilder method = new StringBuilder("<Method ID=\"1\" Cmd=\"" + cmd + "\">");
        if (id != null) {
            method.append(field("ID", id));
        }
        // Delete sends only the ID, so the list's fields are not fetched.
        if (!cmd.equals("Delete")) {
            Element fields = SoapClient.find(call("Lists", "GetList", "listName", list), "Fields");
            for (Element f : SoapClient.children(fields, "Field")) {
                String name = f.getAttribute("Name");
                // Read-only fields and ID itself are never sent as values. The id goes only as the
                // ID field added above.
                if (PlatformUtil.parseBoolean(f.getAttribute("ReadOnly"), false) || name.equalsIgnoreCase("ID")) {
                    continue;
                }
                // The internal name wins. The display name is tried only when no input has the
                // internal name.
                String value = context.getInputCount(name) > 0 ? context.getInput(name) : null;
                if (value == null && context.getInputCount(f.getAttribute("DisplayName")) > 0) {
                    value = context.getInput(f.getAttribute("DisplayName"));
                }
                // Fields without an input are left out of the method.
                if (value != null) {
                    method.append(field(name, value));
                }
            }
        }
        Vector<Element> results = updateItems(list, method.append("</Method>").toString());
        // When the answer holds no row, the row written carries only the ID input, which is null
        // for a New.
        Element row = results.isEmpty() ? null : SoapClient.find(results.firstElement(), "row");
        if (row != null) {
            itemRow(row);
        } else {
            context.setValue("ID", id);
        }
        context.setValue("Result", "Success");
        context.addRow();
    }
}
