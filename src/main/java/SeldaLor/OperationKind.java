package SeldaLor;

/** What an operation request asks for: a call of a named operation, or a change to a table (an Operation). */
enum OperationKind {
    /**
     * A request is of exactly one of these two kinds.
     */
    CALL_OPERATION, DATA_OPERATION
}
