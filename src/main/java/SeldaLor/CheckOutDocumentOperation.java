package SeldaLor;

/** spsCheckOutDocument: Lists.CheckOutFile on a file of a library. */
public class CheckOutDocumentOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String url = fileUrl(input("library"), required("RemoteFile"));
        checked(call("Lists", "CheckOutFile", "pageUrl", url, "checkoutToLocal", "false", "lastmodified", ""), "check out", url);
    }

    /** The row of a check call: Success when the site answered true. */
    protected void checked(org.w3c.dom.Element result, String what, String url) throws InfoException {
        // Only the text true, in any case and with surrounding whitespace, is success; an empty or
        // other answer throws.
        if (!"true".equalsIgnoreCase(result.getTextContent().trim())) {
            throw new InfoException("SharePointException", "The site did not " + what + " " + url + ".");
        }
        success();
    }
}
