/*
 * Works with containers and blobs through the Azure Blob REST API, using the send, endpoint, page
 * size and events of StorageClientBase. The listing calls read one page each and keep the
 * NextMarker, so calling again continues until the marker comes back empty. The container, prefix
 * and delimiter set beforehand shape the URLs. Each request passes through authorize, which adds
 * the date and version headers and a Shared Key signature.
 */
package SeldaLor;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Azure Blob service REST client with Shared Key signing. Settings: Endpoint (the account URL,
 * e.g. http://127.0.0.1:10000/devstoreaccount1), Account, AccessKey (base64), PageSize.
 */
class AzureBlobClient extends StorageClientBase {
    private static final String VERSION = "2021-12-02";

    /** Uploads replace an existing blob of the same name only when set. */
    public boolean overwrite = false;
    /** Set to stop the events of a running listing. */
    public boolean cancelled = false;

    private final String account;
    /**
     * The AccessKey decoded once from base64; the constructor throws IllegalArgumentException when
     * it is not base64. It is the HMAC-SHA256 key of every signature.
     */
    private final byte[] key;
    private String container = "";
    private String delimiter = "";
    private String prefix = "";
    private boolean prefixFiltering;
    /**
     * Continuation markers of the last page read; an empty marker means the next call starts from
     * the first page.
     */
    private String containerMarker = "";
    private String blobMarker = "";
    private final Vector<BlobEntry> blobList = new Vector<>();
    private boolean closed;

    public AzureBlobClient(Object config, Object listener) {
        super(config, listener);
        this.account = setting("Account", "");
        this.key = Base64.getDecoder().decode(setting("AccessKey", ""));
    }

    public void setContainer(String name) { this.container = name; }

    public void setDelimiter(String d) { this.delimiter = d == null ? "" : d; }

    public void setPrefix(String p) { this.prefix = p == null ? "" : p; }

    /** With filtering on, listed names are reported relative to the prefix (see getRootPath). */
    public void setPrefixFiltering(boolean on) { this.prefixFiltering = on; }

    /** The folder that listing events are relative to: the prefix while filtering is on. */
    public String getRootPath() { return prefixFiltering ? prefix : ""; }

    public String getContainerMarker() { return containerMarker; }

    public String getBlobMarker() { return blobMarker; }

    /** The blobs of the listing that began with the last call made without a marker. */
    public Vector<BlobEntry> getBlobList() { return blobList; }

    public int lengthOf(String s) { return s == null ? 0 : s.length(); }

    public void close() { closed = true; }

    public boolean isClosed() { return closed; }

    private String blobUrl(String name) {
        // Each path segment is encoded on its own so that '/' stays a separator, and the -1 limit
        // keeps a trailing empty segment, so "docs/" still ends in '/'.
        StringBuilder sb = new StringBuilder(endpoint).append('/').append(enc(container));
        for (String seg : name.split("/", -1)) sb.append('/').append(enc(seg));
        return sb.toString();
    }

    private String containerUrl() { return endpoint + "/" + enc(container) + "?restype=container"; }

    private String page(String marker) {
        // Both parts begin with '&', so the URL must already hold a query; with pageSize 100 and
        // no marker this gives "&maxresults=100".
        return (marker.isEmpty() ? "" : "&marker=" + enc(marker)) + (pageSize > 0 ? "&maxresults=" + pageSize : "");
    }

    /** Reads one page of containers; each fires onFolder. */
    public void listContainers() {
        Document doc = xml(send("GET", endpoint + "/?comp=list" + page(containerMarker), null, null));
        NodeList items = doc.getElementsByTagName("Container");
        for (int i = 0; i < items.getLength() && !cancelled; i++) {
            Element c = (Element) items.item(i);
            if (events != null)
                events.onFolder(text(c, "Name"), endpoint + "/" + text(c, "Name"), text(c, "Etag"), true, 0);
        }
        // An absent or empty NextMarker leaves the marker empty, so the following call starts over
        // from the first page.
        containerMarker = text(doc.getDocumentElement(), "NextMarker");
    }

    /** Reads one page of blobs of the container; a page read without a marker starts a new list. */
    public void listBlobs() {
        // Only a call made without a marker clears the list, so later pages add to the same list.
        if (blobMarker.isEmpty()) blobList.clear();
        String url = endpoint + "/" + enc(container) + "?restype=container&comp=list"
                + (prefix.isEmpty() ? "" : "&prefix=" + enc(prefix))
                + (delimiter.isEmpty() ? "" : "&delimiter=" + enc(delimiter)) + page(blobMarker);
        Document doc = xml(send("GET", url, null, null));
        NodeList blobs = doc.getElementsByTagName("Blob");
        for (int i = 0; i < blobs.getLength(); i++) {
            Element b = (Element) blobs.item(i);
            BlobEntry e = new BlobEntry(text(b, "Name"), Long.parseLong(text(b, "Content-Length", "0")), text(b, "Etag"));
            blobList.add(e);
            // Entries are still added after cancelled is set; only their events stop.
            if (events != null && !cancelled)
                events.onFile(e.getName(), e.getName(), 0, text(b, "Content-MD5"), e.getSize(),
                        text(b, "Creation-Time"), text(b, "Last-Modified"), e.getEtag(),
                        text(b, "Content-Type"), false, e.getName().endsWith("/"), 0);
        }
        // Virtual folders grouped under the delimiter come back as BlobPrefix elements and go to
        // onPath.
        NodeList prefixes = doc.getElementsByTagName("BlobPrefix");
        for (int i = 0; i < prefixes.getLength() && events != null && !cancelled; i++)
            events.onPath(text((Element) prefixes.item(i), "Name"));
        blobMarker = text(doc.getDocumentElement(), "NextMarker");
    }

    /** Reads a blob's properties; a missing blob throws ProtocolException 404. */
    public void queryItem(String name) {
        send("HEAD", blobUrl(name), null, null);
    }

    public void createContainer() { send("PUT", containerUrl(), null, null); }

    public void deleteContainer() { send("DELETE", containerUrl(), null, null); }

    /**
     * Puts a block blob (type 0) from the upload stream, at most length bytes (-1: all). A name
     * ending in "/" is a folder entry and is put empty.
     */
    public void putBlob(String name, int type, long length) {
        // Any nonzero type is refused with 601 before a request is sent.
        if (type != 0) throw new ProtocolException(601, "Only block blobs can be uploaded.");
        Map<String, String> h = new TreeMap<>();
        h.put("x-ms-blob-type", "BlockBlob");
        send("PUT", blobUrl(name), h, name.endsWith("/") ? new byte[0] : uploadBytes(length));
    }

    /** Deletes a blob; snapshots 1 deletes its snapshots with it, 2 only its snapshots. */
    public void deleteBlob(String name, int snapshots) {
        Map<String, String> h = new TreeMap<>();
        // Any other value sends no x-ms-delete-snapshots header.
        if (snapshots == 1) h.put("x-ms-delete-snapshots", "include");
        if (snapshots == 2) h.put("x-ms-delete-snapshots", "only");
        send("DELETE", blobUrl(name), h, null);
    }

    /** Downloads a blob to the download stream. */
    public void downloadBlob(String name) {
        writeDownload(send("GET", blobUrl(name), null, null));
    }

    @Override
    protected void authorize(HttpRequest.Builder request, String method, URI uri, Map<String, String> h, byte[] body) {
        // These headers go into the map before the string is built, so they are both sent and
        // signed.
        h.put("x-ms-date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        h.put("x-ms-version", VERSION);
        // The string to sign is the verb, then the standard header values one per line (empty
        // where unused), then the x-ms- headers, then the canonical resource.
        StringBuilder s = new StringBuilder(method).append('\n');
        s.append("\n\n"); // Content-Encoding, Content-Language
        // Shared Key signs an empty Content-Length for a zero-length body; a 5-byte body signs
        // "5".
        s.append(body == null || body.length == 0 ? "" : String.valueOf(body.length)).append('\n');
        s.append("\n"); // Content-MD5
        s.append(h.getOrDefault("Content-Type", "")).append('\n');
        s.append("\n\n"); // Date, If-Modified-Since
        s.append(h.getOrDefault("If-Match", "")).append('\n');
        s.append(h.getOrDefault("If-None-Match", "")).append('\n');
        s.append("\n\n"); // If-Unmodified-Since, Range
        // The x-ms- headers are signed in the map's iteration order, and the TreeMaps built in
        // this class keep them sorted by name.
        for (Map.Entry<String, String> e : h.entrySet())
            if (e.getKey().startsWith("x-ms-")) s.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        s.append('/').append(account).append(uri.getRawPath());
        // Query names are lowercased, values decoded, repeated names joined by commas and all
        // sorted: "?restype=container&comp=list" adds "\ncomp:list\nrestype:container".
        TreeMap<String, String> query = new TreeMap<>();
        if (uri.getRawQuery() != null)
            for (String p : uri.getRawQuery().split("&")) {
                int eq = p.indexOf('=');
                query.merge(p.substring(0, eq).toLowerCase(),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
            }
        query.forEach((k, v) -> s.append('\n').append(k).append(':').append(v));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] sig = mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8));
            h.put("Authorization", "SharedKey " + account + ":" + Base64.getEncoder().encodeToString(sig));
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    @Override
    protected String errorMessage(int status, byte[] body) {
        try {
            // Takes the first line of the error XML's Message element; an empty body or a missing
            // Message falls back to "HTTP " and the status.
            String m = body.length == 0 ? "" : text(xml(body).getDocumentElement(), "Message");
            return m.isEmpty() ? "HTTP " + status : m.split("\n")[0];
        } catch (WrappedException e) {
            return "HTTP " + status;
        }
    }

    static Document xml(byte[] body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    static String text(Element parent, String tag) { return text(parent, tag, ""); }

    static String text(Element parent, String tag, String dflt) {
        // getElementsByTagName searches all descendants, so the first match at any depth wins;
        // this is how NextMarker is found from the document root.
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? dflt : l.item(0).getTextContent();
    }
}
