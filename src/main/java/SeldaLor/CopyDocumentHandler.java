package SeldaLor;

/** The copy job under the name the copy-with-metadata job runs it (spsCopyDocument). */
public class CopyDocumentHandler extends DocumentCopyHandler {
}
