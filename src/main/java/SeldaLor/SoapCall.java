package SeldaLor;

/** The upload job under the name the document uploader runs it (spsUploadDocument). */
public class SoapCall extends UploadDocumentOperation {
}
