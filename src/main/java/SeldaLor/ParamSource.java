package SeldaLor;

/** Receives the rows of a job, one call per row, under the name the list query uses. */
public interface ParamSource {
    /**
     * Called once per row; an InfoException stops the rows.
     */
    void addParams(RequestParams row) throws InfoException;
}
