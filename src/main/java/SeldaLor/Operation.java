package SeldaLor;

/** A change to a table: its type and the table it applies to. */
public class Operation {
    private final OperationType type;
    /**
     * The table name is stored as it was given.
     */
    private final String table;

    public Operation(OperationType type, String table) {
        this.type = type;
        this.table = table;
    }

    public OperationType getType() {
        return type;
    }

    public String getTable() {
        return table;
    }
}
