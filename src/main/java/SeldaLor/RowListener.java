package SeldaLor;

/** The callbacks of the ListItems client while it reads list items. */
public interface RowListener {
    void setCursorName(String name);

    void onMessage(String info);

    void onProgress(int progress, String message);

    /** One call per row read: its index, UniqueId, file name (FileLeafRef) and ID. */
    void setRowFields(int row, String uniqueId, String fileName, String id);

    /** A server certificate the JDK does not trust; set rc[0] to accept it. */
    void readBlob(byte[] cert, String host, String subject, String issuer, boolean[] rc);
}
