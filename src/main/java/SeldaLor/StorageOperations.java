package SeldaLor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;
import java.util.Vector;

/**
 * Google Cloud Storage JSON API client. Settings: Endpoint (e.g. https://storage.googleapis.com),
 * ProjectId (for bucket calls), AuthToken (an OAuth2 access token), PageSize.
 */
class StorageOperations extends StorageClientBase {
    private static final ObjectMapper JSON = new ObjectMapper();

    private String bucket = "";
    private String delimiter = "";
    private String prefix = "";
    private String marker = "";
    private String nextToken = "";
    private boolean listing;
    private final Vector<StorageEntry> children = new Vector<>();

    public StorageOperations(Object config, Object listener) {
        super(config, listener);
    }

    public void setRemotePath(String bucket) { this.bucket = bucket; }

    public void setDelimiter(String d) { this.delimiter = d == null ? "" : d; }

    public void setPrefix(String p) { this.prefix = p == null ? "" : p; }

    /** The page token the next processNext starts from. */
    public void setMarker(String m) { this.marker = m == null ? "" : m; }

    /** With listing on, the prefix folder's own "dir/" object is left out of the events. */
    public void setListing(boolean on) { this.listing = on; }

    public String getNextToken() { return nextToken; }

    /** The objects of the listing that began with the last page read without a marker. */
    public Vector<StorageEntry> getChildren() { return children; }

    private String objectUrl(String name) { return endpoint + "/storage/v1/b/" + enc(bucket) + "/o/" + enc(name); }

    private String pageParams() { return pageSize > 0 ? "&maxResults=" + pageSize : ""; }

    /** Lists every bucket of the project; each fires onFolder. */
    public void clearRootPath() {
        bucket = "";
        String token = "";
        do {
            JsonNode r = json(send("GET", endpoint + "/storage/v1/b?project=" + enc(setting("ProjectId", ""))
                    + pageParams() + (token.isEmpty() ? "" : "&pageToken=" + enc(token)), null, null));
            for (JsonNode b : r.path("items"))
                if (events != null) events.onFolder(b.path("name").asText(), b.path("selfLink").asText(),
                        b.path("id").asText(), true, 0);
            token = r.path("nextPageToken").asText("");
        } while (!token.isEmpty());
    }

    /** Reads one page of objects from the marker on and moves the marker to the next page. */
    public void processNext() {
        if (marker.isEmpty()) children.clear();
        String url = endpoint + "/storage/v1/b/" + enc(bucket) + "/o?" + pageParams().replaceFirst("^&", "")
                + (prefix.isEmpty() ? "" : "&prefix=" + enc(prefix))
                + (delimiter.isEmpty() ? "" : "&delimiter=" + enc(delimiter))
                + (marker.isEmpty() ? "" : "&pageToken=" + enc(marker));
        JsonNode r = json(send("GET", url, null, null));
        for (JsonNode o : r.path("items")) {
            StorageEntry e = new StorageEntry(o.path("name").asText(), o.path("size").asLong());
            children.add(e);
            if (events != null && !(listing && e.getPath().equals(prefix)))
                events.onFile(e.getPath(), o.path("id").asText(), 0, o.path("md5Hash").asText(), e.getSize(),
                        o.path("timeCreated").asText(), o.path("updated").asText(), o.path("etag").asText(),
                        o.path("contentType").asText(), false, e.getPath().endsWith("/"), 0);
        }
        for (JsonNode p : r.path("prefixes"))
            if (events != null) events.onPath(p.asText());
        nextToken = r.path("nextPageToken").asText("");
        marker = nextToken;
    }

    /** Reads an object's metadata; a missing object throws WrappedException 404. */
    public void statItem(String name) { send("GET", objectUrl(name), null, null); }

    public void removeFile(String name) { send("DELETE", objectUrl(name), null, null); }

    /** Downloads an object to the download stream. */
    public void downloadObject(String name) { writeDownload(send("GET", objectUrl(name) + "?alt=media", null, null)); }

    /** Creates the bucket. */
    public void createRoot() {
        send("POST", endpoint + "/storage/v1/b?project=" + enc(setting("ProjectId", "")),
                new java.util.TreeMap<>(Map.of("Content-Type", "application/json")),
                JSON.createObjectNode().put("name", bucket).toString().getBytes());
    }

    /** Puts an object from the upload stream; a name ending in "/" is a folder and is put empty. */
    public void putObject(String name) {
        send("POST", endpoint + "/upload/storage/v1/b/" + enc(bucket) + "/o?uploadType=media&name=" + enc(name),
                new java.util.TreeMap<>(Map.of("Content-Type", "application/octet-stream")),
                name.endsWith("/") ? new byte[0] : uploadBytes(-1));
    }

    /** Deletes the bucket. */
    public void deleteBucket() { send("DELETE", endpoint + "/storage/v1/b/" + enc(bucket), null, null); }

    @Override
    protected String errorMessage(int status, byte[] body) {
        try {
            return json(body).path("error").path("message").asText("HTTP " + status);
        } catch (WrappedException e) {
            return "HTTP " + status;
        }
    }

    static JsonNode json(byte[] body) {
        try {
            return JSON.readTree(body);
        } catch (java.io.IOException e) {
            throw new WrappedException(e);
        }
    }
}
