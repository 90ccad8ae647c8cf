package SeldaLor;

/**
 * The outcome of the last job an operation dispatched: the rows it gave and, when a row reported
 * it in a "total" value, the total count of rows the source holds.
 */
public class OperationCall {
    private OperationCall result;
    private int rowCount;
    /**
     * -1 means no row has reported a total yet; hasTotal tests for it.
     */
    private int totalCount = -1;

    void addRow(RequestParams row) {
        rowCount++;
        // A row whose "total" is missing or not a number gives -1 and leaves the count as it was,
        // so the last row that reports a total wins.
        int total = PlatformUtil.parseInt(row.get("total"), -1);
        if (total >= 0) {
            totalCount = total;
        }
    }

    void setResult(OperationCall result) {
        this.result = result;
    }

    /** The last call recorded, or null before any. */
    public OperationCall getResult() {
        return result;
    }

    /** The paging of the call: itself, when it reported a total. */
    public OperationCall getPaging() {
        return this;
    }

    public boolean hasTotal() {
        return totalCount >= 0;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getRowCount() {
        return rowCount;
    }
}
