package SeldaLor;

/**
 * Reads the ids of a list's items, a page at a time (GetListItems with the ID field only): each
 * row holds "id" and "itemmarker", the marker of the next page.
 */
public class ItemIdReader extends RowSink {
    @Override
    public String getDescription() {
        return "GetListItems (ids)";
    }
}
