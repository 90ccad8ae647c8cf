package SeldaLor;

/**
 * Runs a job with its own inputs, handing each of its rows to the caller's row callback; run,
 * dispatch, submit and send are the names the calling jobs use.
 */
public interface OperationRunner extends RequestRunner {
    void dispatch(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException;

    /**
     * Only dispatch has no default. submit and send are run under other names, so each runner
     * decides only what run and dispatch do.
     */
    default void submit(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException {
        run(cursor, params, rows);
    }

    default void send(Cursor cursor, RequestParams params, RecordListener rows) throws InfoException {
        run(cursor, params, rows);
    }
}
