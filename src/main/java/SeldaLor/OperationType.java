package SeldaLor;

/** The kinds of change a data operation makes to a table. */
public enum OperationType {
    INSERT, UPDATE, DELETE, UPSERT
}
