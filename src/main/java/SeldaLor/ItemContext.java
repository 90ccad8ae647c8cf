package SeldaLor;

/** Receives the entries of a listing. */
public interface ItemContext {
    void addEntry(String path, boolean folder, long size, String etag, String extra);
}
