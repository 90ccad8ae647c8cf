package SeldaLor;

/** One object of a Google Cloud Storage listing. */
public class StorageEntry implements GoogleStorageItem {
    private final String path;
    private final long size;

    public StorageEntry(String path, long size) {
        this.path = path;
        this.size = size;
    }

    /** The object name inside its bucket. */
    public String getPath() { return path; }

    public String getName() { return path; }

    public long getSize() { return size; }
}
