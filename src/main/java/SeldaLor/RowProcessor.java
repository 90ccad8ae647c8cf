package SeldaLor;

/** The row callback of a collecting operation, under the name the view operation uses. */
public interface RowProcessor extends RecordListener {
    void processRow(RequestParams row) throws ConnectorException;

    /**
     * An InfoException passes through unwrapped; any other ConnectorException becomes one keeping
     * key, message and cause.
     */
    default void onRecord(RequestParams row) throws InfoException {
        try {
            processRow(row);
        } catch (InfoException e) {
            throw e;
        } catch (ConnectorException e) {
            throw new InfoException(e.getKey(), e.getMessage(), e);
        }
    }
}
