package SeldaLor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Client of a drive whose items are addressed by id, over JSON: GET /folders/{id}/items (paged
 * with limit and pageToken; the reply has "entries" and "next"), GET /items/{id},
 * POST /folders/{id}/items, PATCH /items/{id}, DELETE /items/{id}, DELETE /folders/{id}.
 * Settings: Endpoint, AuthToken, PageSize.
 */
class DavResourceBase extends StorageClientBase {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Vector<DavItem> items = new Vector<>();
    private String nextPath = "";
    private String nextFolder = "";
    private String resourceId = "";

    public DavResourceBase(Object config, Object listener) {
        super(config, listener);
    }

    /** The items of the last page loaded, or the item selected. */
    public Vector<DavItem> getItems() { return items; }

    /** The token of the page that the next loadPath reads; empty after the last page. */
    public String getNextPath() { return nextPath; }

    /** Makes the next loadPath read the first page. */
    public void resetPath() { nextPath = ""; }

    public String getResourceId() { return resourceId; }

    /**
     * Loads one page of a folder's children: the page after the last one loaded of the same
     * folder while a token is left, else the first.
     */
    public void loadPath(String folderId) {
        // A page token is only reused for the folder it came from; any other folder starts at the
        // first page.
        if (!folderId.equals(nextFolder)) nextPath = "";
        // A PageSize of 0 or less asks for 1000 per page.
        String url = endpoint + "/folders/" + enc(folderId) + "/items?limit=" + (pageSize > 0 ? pageSize : 1000)
                + (nextPath.isEmpty() ? "" : "&pageToken=" + enc(nextPath));
        JsonNode r = StorageOperations.json(send("GET", url, null, null));
        // The list holds only the page just read; items of earlier pages are dropped.
        items.clear();
        for (JsonNode e : r.path("entries")) {
            DavItem item = new DavItem();
            item.fill(e.path("id").asText(), e.path("name").asText(), "folder".equals(e.path("type").asText()));
            items.add(item);
            // With no listener, the items are still collected. Folders go to onFolder, and
            // everything else goes to onFile with its size.
            if (events != null && item.isFolder())
                events.onFolder(item.getName(), "", item.getId(), true, 0);
            else if (events != null)
                events.onFile(item.getName(), item.getId(), 0, "", e.path("size").asLong(), "", "", "", "",
                        false, false, 0);
        }
        // A reply without "next" leaves the token empty, so the next call for this folder reads
        // the first page again.
        nextPath = r.path("next").asText("");
        nextFolder = folderId;
    }

    /** Reads an item by id into item. */
    public void fillItem(String id, DavItem item) {
        JsonNode r = StorageOperations.json(send("GET", endpoint + "/items/" + enc(id), null, null));
        item.fill(r.path("id").asText(), r.path("name").asText(), "folder".equals(r.path("type").asText()));
    }

    /** Creates a folder named name in the parent folder and returns its id. */
    public String buildPath(String name, String parentId) {
        byte[] body = JSON.createObjectNode().put("name", name).put("type", "folder").toString().getBytes();
        return StorageOperations.json(send("POST", endpoint + "/folders/" + enc(parentId) + "/items",
                jsonHeaders(), body)).path("id").asText();
    }

    /** The cache key of a named property of an item. */
    public String buildKey(String name, String id) { return id + ":" + name; }

    /**
     * Makes id the current resource; an item of the list with that id that was given a new name is
     * renamed on the drive.
     */
    public void setResourceId(String id) {
        resourceId = id;
        for (DavItem item : items)
            if (item.getId().equals(id) && item.isRenamed()) {
                byte[] body = JSON.createObjectNode().put("name", item.getName()).toString().getBytes();
                send("PATCH", endpoint + "/items/" + enc(id), jsonHeaders(), body);
                // After the PATCH, setting the same id again sends nothing more.
                item.clearRenamed();
            }
    }

    public void deleteRemote(String id) { send("DELETE", endpoint + "/items/" + enc(id), null, null); }

    public void deleteRemoteFolder(String id) { send("DELETE", endpoint + "/folders/" + enc(id), null, null); }

    /** The status line of the last response; empty when none came. */
    public String lastResponse() { return lastStatusLine; }

    /** The status code of a status line. */
    public String getHeader(String statusLine) {
        // "HTTP/1.1 404 Not Found" gives "404"; a line without a space gives "".
        String[] parts = statusLine.split(" ");
        return parts.length > 1 ? parts[1] : "";
    }

    public int compareValues(String a, String b) {
        // Null sorts before any string, and two nulls are equal.
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
    }

    private static Map<String, String> jsonHeaders() {
        // A mutable copy, since Map.of gives an immutable map.
        return new TreeMap<>(Map.of("Content-Type", "application/json"));
    }

    @Override
    protected String errorMessage(int status, byte[] body) {
        try {
            // The body's "message" field is used, else "HTTP <status>"; a WrappedException from
            // parsing also gives "HTTP <status>".
            return StorageOperations.json(body).path("message").asText("HTTP " + status);
        } catch (WrappedException e) {
            return "HTTP " + status;
        }
    }
}
