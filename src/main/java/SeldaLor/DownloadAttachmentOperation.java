package SeldaLor;

/** spsDownloadAttachment: GETs an attachment (RemoteFile, its URL) into the local file, or as base64 FileData. */
public class DownloadAttachmentOperation extends DownloadDocumentOperation {
}
