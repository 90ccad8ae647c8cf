package SeldaLor;

/**
 * spsListDocuments: the documents and folders of a library, or of a folder in it when the library
 * input is "Library/folder", a page at a time like spsListItems.
 */
public class ListDocumentsOperation extends ListItemsOperation {
    @Override
    protected String listName() throws InfoException {
        String list = input("list");
        // The list input wins. Otherwise the library input up to its first '/' is used, so
        // "Docs/a/b" gives "Docs".
        return list != null ? list : required("library").split("/")[0];
    }

    @Override
    protected String folder() {
        String library = input("library");
        // The whole library input, library name included, is sent as the folder.
        return library == null || library.indexOf('/') < 0 ? null : library;
    }
}
