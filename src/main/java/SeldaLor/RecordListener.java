package SeldaLor;

/** Receives the rows of a job, one call per row. */
public interface RecordListener {
    /**
     * record holds one row's values. A failure is reported as InfoException.
     */
    void onRecord(RequestParams record) throws InfoException;
}
