package SeldaLor;

/** The DELETE of sys_data (sharepointadoExecuteDelete): spsUpdateItem with the Delete command on the Table input's list. */
public class ItemDeleteOperation extends UpdateItemOperation {
    public ItemDeleteOperation() {
        // Only the command name differs between the delete, insert and update operations.
        super("Delete");
    }
}
