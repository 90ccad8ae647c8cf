package SeldaLor;

/**
 * One job the script engine runs: an operation, a table reader or a request. It reads its inputs
 * from the context and writes its rows to it.
 */
public interface Cursor {
    /**
     * Runs the job once against the given context; failures are thrown as ConnectorException.
     */
    void execute(Context context) throws ConnectorException;

    /** A short description of the job, for logs. */
    String getDescription();
}
