package SeldaLor;

/** The row callback of an operation that collects the rows of the jobs it runs. */
public interface RowReceiver extends RecordListener {
    void addRow(RequestParams row) throws ConnectorException;

    /**
     * An InfoException passes through unwrapped; any other ConnectorException becomes one keeping
     * key, message and cause.
     */
    default void onRecord(RequestParams row) throws InfoException {
        try {
            addRow(row);
        } catch (InfoException e) {
            throw e;
        } catch (ConnectorException e) {
            throw new InfoException(e.getKey(), e.getMessage(), e);
        }
    }
}
