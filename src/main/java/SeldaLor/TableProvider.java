package SeldaLor;

/** Receives the column descriptions a column request reads, one call per column. */
public interface TableProvider {
    /**
     * Called once for each column the request reads. An InfoException may be thrown from here.
     */
    void addColumn(AuthSettings column) throws InfoException;
}
