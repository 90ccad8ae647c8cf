package SeldaLor;

/** The UPDATE of sys_data (sharepointadoExecuteUpdate): spsUpdateItem with the Update command on the Table input's list. */
public class ItemUpdateOperation extends UpdateItemOperation {
    public ItemUpdateOperation() {
        // The command name "Update" is passed on as it stands.
        super("Update");
    }
}
