/*
 * One listed blob, holding its name, size and etag; the constructor sets them once and the getters
 * read them.
 */
package SeldaLor;

/** One blob of a listing. */
public class BlobEntry implements Resource {
    private final String name;
    private final long size;
    private final String etag;

    public BlobEntry(String name, long size, String etag) {
        this.name = name;
        this.size = size;
        this.etag = etag;
    }

    public String getName() { return name; }

    public long getSize() { return size; }

    public String getEtag() { return etag; }
}
