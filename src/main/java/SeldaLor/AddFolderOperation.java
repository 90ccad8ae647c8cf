package SeldaLor;

/** spsAddFolder: makes a folder (an item of object type 1) named by the Name input in a library. */
public class AddFolderOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String library = required("library");
        String name = required("Name");
        // library reads as list/subfolder; its first part names the list unless list is given.
        String list = PlatformUtil.orDefault(input("list"), library.split("/")[0]);
        // "Docs/A/B" gives "A/B/", so BaseName becomes "A/B/" plus the name.
        String parent = library.indexOf('/') < 0 ? "" : library.substring(library.indexOf('/') + 1) + "/";
        updateItems(list, "<Method ID=\"1\" Cmd=\"New\">" + field("FSObjType", "1") + field("BaseName", parent + name) + "</Method>");
        success();
    }
}
