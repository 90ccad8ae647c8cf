package SeldaLor;

/** One item of an ID-addressed drive: its id, name and whether it is a folder. */
public class DavItem implements DavResourceSet {
    private String id = "";
    private String name = "";
    private boolean folder;
    private boolean renamed;

    void fill(String id, String name, boolean folder) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        // Loaded values count as not renamed.
        this.renamed = false;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    /** A new name is sent to the drive when the item is next set as the resource. */
    public void setName(String name) {
        // Once set, the flag stays until clearRenamed or fill, even if the old name is set back. A
        // null name throws NullPointerException.
        renamed = renamed || !name.equals(this.name);
        this.name = name;
    }

    public boolean isFolder() { return folder; }

    boolean isRenamed() { return renamed; }

    void clearRenamed() { renamed = false; }
}
