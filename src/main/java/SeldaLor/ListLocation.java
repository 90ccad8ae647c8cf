package SeldaLor;

/** Where a list lives: the site URL it is under, the list's name and the path inside the list. */
public class ListLocation {
    public String root;
    public String listName;
    public String path;

    /**
     * The no-argument form leaves root, listName and path null.
     */
    public ListLocation() {
    }

    public ListLocation(String root, String listName, String path) {
        this.root = root;
        this.listName = listName;
        this.path = path;
    }
}
