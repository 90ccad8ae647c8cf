package SeldaLor;

/** The events a storage client fires while it lists or transfers. */
public interface FileEventListener {
    void onFile(String path, String id, int type, String hash, long size, String created, String lastModified,
                String etag, String contentType, boolean hidden, boolean folder, int flags);

    void onProgress(String path, int operation, int bytes);

    void onFolder(String path, String url, String id, boolean isFolder, int type);

    /**
     * Unlike onFile, this passes the size as text rather than as a long.
     */
    void onLink(String path, String id, String size, String created, String parentId);

    /** A common prefix (a folder) of a delimited listing. */
    void onPath(String path);
}
