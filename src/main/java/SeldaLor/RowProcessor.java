package SeldaLor;

/** Receives the rows of a job that another job runs (runOperation). */
public interface RowProcessor {
    void processRow(RequestParams params) throws InfoException;
}
