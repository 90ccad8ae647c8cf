/*
 * parse fills a list of collection rows from the body, and finish then pushes one context row per
 * entry and empties the list. Each entry holds name, title, href and kind. JSON bodies are read
 * either as d.EntitySets or as a value array; any other body is loaded as an AtomPub XML document
 * of workspaces and collections. In feed-URL mode the request URL stands for the single
 * collection.
 */
package SeldaLor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;

/**
 * Reads a service document (AtomPub or JSON) and pushes one row per collection: name, title,
 * href (resolved against baseUrl), kind (EntitySet, Singleton, ...) and the answer's
 * contenttype. In feed-URL mode the feed itself is the one collection.
 */
public class ServiceDocumentReader extends ResponseListener {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public String baseUrl = "";
    private boolean readServiceDocument = true;
    private boolean feedUrlMode;
    private final java.util.List<String[]> collections = new java.util.ArrayList<>();

    public ServiceDocumentReader(Context context) {
        super(context);
    }

    public void setReadServiceDocument(boolean read) { readServiceDocument = read; }

    public void setFeedUrlMode(boolean mode) { feedUrlMode = mode; }

    public void parse(String body) throws InfoException {
        collections.clear();
        if (feedUrlMode || !readServiceDocument) {
            String u = PlatformUtil.orDefault(url, baseUrl).replaceAll("[?#].*$", "").replaceAll("/+$", "");
            String name = u.substring(u.lastIndexOf('/') + 1);
            collections.add(new String[] {name, name, u, "EntitySet"});
            return;
        }
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            JsonNode root;
            try {
                root = MAPPER.readTree(text);
            } catch (Exception e) {
                throw new InvalidRequestException("The service document is not JSON: " + ErrorFactory.describe(e));
            }
            JsonNode d = root.get("d");
            if (d != null && d.has("EntitySets")) {
                for (JsonNode n : d.get("EntitySets")) {
                    // Each entity-set string in this form serves as name, title and href at once.
                    collections.add(new String[] {n.asText(), n.asText(), n.asText(), "EntitySet"});
                }
            } else if (root.has("value")) {
                for (JsonNode n : root.get("value")) {
                    String name = n.path("name").asText();
                    // A missing title falls back to the name, a missing url to the name, and a
                    // missing kind to EntitySet.
                    collections.add(new String[] {name, n.has("title") ? n.get("title").asText() : name, n.path("url").asText(name), n.has("kind") ? n.get("kind").asText() : "EntitySet"});
                }
            }
            // A JSON body with neither key yields no rows.
            return;
        }
        XmlDocument doc = new XmlDocument();
        doc.load(text);
        for (Element ws : SoapClient.children(doc.getRoot(), "workspace")) {
            for (Element c : SoapClient.children(ws, "collection")) {
                String href = c.getAttribute("href");
                Element title = SoapClient.child(c, "title");
                // AtomPub collections use href as their name; the title element's trimmed text is
                // used when present.
                collections.add(new String[] {href, title == null ? href : title.getTextContent().trim(), href, "EntitySet"});
            }
        }
    }

    /** Pushes the rows of the collections read. */
    public void finish() throws InfoException {
        for (String[] c : collections) {
            context.setValue("name", c[0]);
            context.setValue("title", c[1]);
            // An href that starts with http is kept as given; any other href is resolved against
            // baseUrl.
            context.setValue("href", c[2].startsWith("http") ? c[2] : RequestOptions.resolve(baseUrl, c[2]));
            context.setValue("kind", c[3]);
            context.setValue("contenttype", contentType);
            context.setValue("_odataserviceurl", baseUrl);
            writeHeaders();
            context.pushRow();
        }
        // Clearing the list means a second call without a new parse pushes nothing.
        collections.clear();
    }
}
