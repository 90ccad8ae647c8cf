package SeldaLor;

import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads a page of an S3 object listing (ListObjectsV2). */
public class ObjectResponseHandler {
    /**
     * Adds the page's objects (their Contents elements) to items and its common prefixes to
     * folders; returns the token of the next page, or "" after the last page.
     */
    public String handle(ObjectResponse response, Vector items, Vector folders) {
        Element root = AzureBlobClient.xml(response.body).getDocumentElement();
        NodeList objects = root.getElementsByTagName("Contents");
        // getElementsByTagName searches all descendants of the root, not only its direct children.
        for (int i = 0; i < objects.getLength(); i++) items.add(objects.item(i));
        NodeList prefixes = root.getElementsByTagName("CommonPrefixes");
        for (int i = 0; i < prefixes.getLength(); i++) folders.add(AzureBlobClient.text((Element) prefixes.item(i), "Prefix"));
        // The token is read only when IsTruncated is exactly "true"; any other value ends the
        // listing.
        return "true".equals(AzureBlobClient.text(root, "IsTruncated")) ? AzureBlobClient.text(root, "NextContinuationToken") : "";
    }
}
