/*
 * Copies a document between libraries. It builds the source and destination URLs from the
 * libraries' table names and checks each CopyResult for an error. It then writes one result row,
 * which holds the copy's fields, looked up by its new name, when ReturnID is set.
 */
package SeldaLor;

import org.w3c.dom.Element;

/**
 * spsCopyDocument: Copy.CopyIntoItemsLocal of a document (DocumentName in library) into
 * NewLibrary, under NewDocumentName or its own name; with ReturnID the copy's ID and fields
 * come back.
 */
public class DocumentCopyHandler extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String library = required("library");
        String name = required("DocumentName");
        String newLibrary = required("NewLibrary");
        // Without NewDocumentName the copy keeps the source name: DocumentName a.docx arrives in
        // NewLibrary as a.docx.
        String newName = PlatformUtil.orDefault(input("NewDocumentName"), name);
        String target = fileUrl(SharePointHelper.getTableName(newLibrary), newName);
        Element response = client.callResponse("Copy", "CopyIntoItemsLocal", params("SourceUrl", fileUrl(SharePointHelper.getTableName(library), name))
            + "<DestinationUrls><string>" + PlatformUtil.escapeXml(target) + "</string></DestinationUrls>");
        for (Element r : SoapClient.children(SoapClient.child(response, "Results"), "CopyResult")) {
            // Any result whose ErrorCode is not Success aborts the operation, with the message and
            // code in the exception.
            if (!"Success".equalsIgnoreCase(r.getAttribute("ErrorCode"))) {
                throw new InfoException("SharePointException", r.getAttribute("ErrorMessage") + " (" + r.getAttribute("ErrorCode") + ")");
            }
        }
        context.setValue("result", "Success");
        if (PlatformUtil.parseBoolean(input("ReturnID"), false)) {
            documentFields(PlatformUtil.orDefault(input("NewList"), SharePointHelper.getTableName(newLibrary)), newName);
        }
        context.addRow();
    }
}
