package SeldaLor;

import org.w3c.dom.Element;

/**
 * The permissions of one item (spsListPermissions with ItemID): the effective permission mask
 * of the item for the signed-in user (its PermMask field), read with Lists.GetListItems.
 */
public class ListItemPermissionsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("ObjectName", "list");
        String item = required("itemid", "ItemID");
        // Only the ID and PermMask fields are requested; the item is matched on ID as a Counter.
        Element row = findItem(list, "ID", "Counter", item, "<FieldRef Name=\"ID\"/><FieldRef Name=\"PermMask\"/>");
        if (row == null) {
            throw new InfoException("SharePointException", "The item " + item + " was not found in " + list + ".");
        }
        context.setValue("ItemID", item);
        // GetListItems returns fields with the ows_ prefix.
        context.setValue("Mask", row.getAttribute("ows_PermMask"));
        context.setValue("MemberIsUser", "True");
        // This is the user input as given, and may be null.
        context.setValue("UserLogin", input("user"));
        context.addRow();
    }
}
