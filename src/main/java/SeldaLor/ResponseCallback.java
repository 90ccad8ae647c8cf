package SeldaLor;

/** The row callback of a job that reads the answers of the jobs it runs (SharePointCopyDocument); ResponseListener is the body reader of an HTTP answer. */
public interface ResponseCallback extends RecordListener {
    void onResponse(RequestParams row) throws ConnectorException;

    default void onRecord(RequestParams row) throws InfoException {
        try {
            onResponse(row);
        } catch (InfoException e) {
            throw e;
        } catch (ConnectorException e) {
            // Key and message are kept, with the original as the cause.
            throw new InfoException(e.getKey(), e.getMessage(), e);
        }
    }
}
