package SeldaLor;

/** The row callback of a job that reads the answers of the jobs it runs. */
public interface ResponseListener extends RecordListener {
    void onResponse(RequestParams row) throws ConnectorException;

    default void onRecord(RequestParams row) throws InfoException {
        try {
            onResponse(row);
        } catch (InfoException e) {
            throw e;
        } catch (ConnectorException e) {
            throw new InfoException(e.getKey(), e.getMessage(), e);
        }
    }
}
