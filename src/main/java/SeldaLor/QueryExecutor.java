package SeldaLor;

/** Runs a job with its own inputs, handing each of its rows to a ParamSource. */
public interface QueryExecutor {
    /**
     * Each row the job produces goes to rows.
     */
    void execute(Cursor cursor, RequestParams params, ParamSource rows) throws InfoException;
}
