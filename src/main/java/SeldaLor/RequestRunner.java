package SeldaLor;

/** Runs a job with its own inputs, handing each of its rows to a RecordListener. */
public interface RequestRunner {
    /**
     * Rows reach the listener one at a time; nothing is returned.
     */
    void run(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException;
}
