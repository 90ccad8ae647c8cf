/*
 * Deletes one library file. It finds the item by its leaf name in the list (by default the
 * library's table name), then sends a Delete method with the item's ID and file URL.
 */
package SeldaLor;

import org.w3c.dom.Element;

/** spsDeleteDocument: deletes a file or folder of a library (Path) with Lists.UpdateListItems. */
public class DeleteDocumentOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String library = required("library");
        String path = required("Path");
        String list = PlatformUtil.orDefault(input("list"), SharePointHelper.getTableName(library));
        Element item = findItem(list, "FileLeafRef", "File", fileName(path));
        if (item == null) {
            // A file that is not found raises an error instead of reporting success.
            throw new InfoException("SharePointException", "The file " + path + " was not found in " + list + ".");
        }
        updateItems(list, "<Method ID=\"1\" Cmd=\"Delete\">" + field("ID", item.getAttribute("ows_ID"))
            + field("FileRef", fileUrl(library.split("/")[0], path)) + "</Method>");
        success();
    }
}
