package SeldaLor;

/**
 * spsUploadDocument: PUTs the file (File, FileContent or a stream) into the library's folder under
 * the Name input (or the file's own name). With ReturnID the new item's ID and fields come back.
 */
public class UploadDocumentOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String library = required("library");
        String name = input("Name");
        // Without Name the document takes the file's own name, so File is then required.
        if (name == null) {
            name = fileName(required("File"));
        }
        client.putFile(filePath(library, name), content("File"));
        context.setValue("result", "Success");
        if (PlatformUtil.parseBoolean(input("ReturnID"), false)) {
            // Without a list input, the list is the library's table name.
            documentFields(PlatformUtil.orDefault(input("list"), SharePointHelper.getTableName(library)), fileName(name));
        }
        context.addRow();
    }
}
