package SeldaLor;

/** The INSERT of sys_data (sharepointadoExecuteInsert): spsUpdateItem with the New command on the Table input's list. */
public class ItemInsertOperation extends UpdateItemOperation {
    public ItemInsertOperation() {
        // The command name "New" is passed on as it stands.
        super("New");
    }
}
