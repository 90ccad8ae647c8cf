/*
 * Turns one OData response body into rows on the context. parse picks JSON or Atom from format, or
 * from the first character when no format is set. The reader collects ordered column maps and a
 * paging pair (next link, count). parse then resolves a relative next link against the inherited
 * url and pushes each map as a row, repeating the paging values on every row. With process,
 * setContent must be called first.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;

/**
 * Reads an OData answer (an Atom feed or entry, or JSON in the verbose, light or 4.0 form) and
 * pushes one row per entry: its properties by name (a complex value as name_child), odata:id
 * (the entity URL), odata:etag and odata:type, and on every row of a page meta:nextpage (the
 * next link, resolved against the page URL) and odata:count when the service gave them. With
 * pushOnNavigation, the entries of that expanded navigation property are pushed instead of their
 * parent.
 */
public class RequestOptions extends ResponseListener {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * When true, a JSON value array is not taken as the entry list, so the object holding it is
     * read as one entry.
     */
    public boolean singleEntry;
    public boolean singleton;
    public String collectionFormat = "";
    /**
     * Empty turns navigation pushing off; otherwise it names the expanded property whose entries
     * are pushed in place of their parent.
     */
    public String pushOnNavigation = "";
    private String format = "";
    private String content;

    public RequestOptions(Context context) {
        super(context);
    }

    /** JSON or XML; empty guesses from the content. */
    public void setFormat(String format) {
        // Upper-cased so that json and Json match. Any value other than JSON or XML falls back to
        // guessing.
        this.format = format == null ? "" : format.toUpperCase();
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Reads the content set with setContent. */
    public void process() throws InfoException {
        parse(content);
    }

    public void parse(String body) throws InfoException {
        // A null or blank body pushes no rows.
        String text = body == null ? "" : body.trim();
        if (text.isEmpty()) {
            return;
        }
        // For example, with no format set, a body starting with { is read as JSON and one starting
        // with <feed is read as Atom.
        boolean json = format.equals("JSON") || (!format.equals("XML") && (text.startsWith("{") || text.startsWith("[")));
        List<Map<String, String>> rows = new ArrayList<>();
        // paging[0] holds the next link and paging[1] the count; each stays null when the response
        // has none.
        String[] paging = new String[2];
        if (json) {
            readJson(text, rows, paging);
        } else {
            readAtom(text, rows, paging);
        }
        String next = paging[0];
        if (!PlatformUtil.isEmpty(next) && !next.startsWith("http") && !PlatformUtil.isEmpty(url)) {
            next = resolve(url, next);
        }
        for (Map<String, String> row : rows) {
            for (Map.Entry<String, String> e : row.entrySet()) {
                context.setValue(e.getKey(), e.getValue());
            }
            if (!PlatformUtil.isEmpty(next)) {
                context.setValue("meta:nextpage", next);
            }
            if (!PlatformUtil.isEmpty(paging[1])) {
                context.setValue("odata:count", paging[1]);
            }
            writeHeaders();
            context.pushRow();
        }
    }

    /** The link resolved against the URL of the page it came with. */
    static String resolve(String base, String link) {
        try {
            // Spaces are encoded because java.net.URI rejects them. Any failure to parse or
            // resolve returns the link unchanged.
            return new java.net.URI(base.replace(" ", "%20")).resolve(link.replace(" ", "%20")).toString();
        } catch (Exception e) {
            return link;
        }
    }

    // ---- JSON

    private void readJson(String text, List<Map<String, String>> rows, String[] paging) throws InfoException {
        JsonNode root;
        try {
            root = MAPPER.readTree(text);
        } catch (Exception e) {
            throw new InvalidRequestException("The answer is not JSON: " + ErrorFactory.describe(e));
        }
        // Verbose JSON wraps its payload in d, so reading starts inside it.
        JsonNode node = root.has("d") ? root.get("d") : root;
        JsonNode list = null;
        // Choice order: the node itself if it is an array, then a results array (verbose form),
        // then a value array unless singleEntry. Otherwise the node is one entry.
        if (node.isArray()) {
            list = node;
        } else if (node.has("results") && node.get("results").isArray()) {
            list = node.get("results");
        } else if (node.has("value") && node.get("value").isArray() && !singleEntry) {
            list = node.get("value");
        }
        paging[0] = text(node, "__next", "odata.nextLink", "@odata.nextLink");
        paging[1] = text(node, "__count", "odata.count", "@odata.count");
        // When the payload sat under d, the light and 4.0 keys are also looked for on the root.
        // The verbose __ keys are looked for only on the node.
        if (paging[0] == null) {
            paging[0] = text(root, "odata.nextLink", "@odata.nextLink");
        }
        if (paging[1] == null) {
            paging[1] = text(root, "odata.count", "@odata.count");
        }
        if (list == null) {
            addJsonEntry(node, rows);
        } else {
            for (JsonNode entry : list) {
                addJsonEntry(entry, rows);
            }
        }
    }

    private void addJsonEntry(JsonNode entry, List<Map<String, String>> rows) {
        // A scalar entry, such as a string in a value array, becomes a row with one column named
        // value; JSON null gives a null value.
        if (!entry.isObject()) {
            Map<String, String> row = new java.util.LinkedHashMap<>();
            row.put("value", entry.isNull() ? null : entry.asText());
            rows.add(row);
            return;
        }
        if (!PlatformUtil.isEmpty(pushOnNavigation) && entry.has(pushOnNavigation)) {
            // first marks where this entry's child rows begin, so putParentKeys touches only them.
            int first = rows.size();
            JsonNode nav = entry.get(pushOnNavigation);
            JsonNode children = nav.has("results") ? nav.get("results") : nav;
            if (children.isArray()) {
                for (JsonNode c : children) {
                    addJsonEntry(c, rows);
                }
            } else if (children.isObject()) {
                addJsonEntry(children, rows);
            }
            putParentKeys(p -> entry.has(p) ? entry.get(p).asText() : null, rows, first);
            return;
        }
        Map<String, String> row = new java.util.LinkedHashMap<>();
        JsonNode meta = entry.get("__metadata");
        // In verbose metadata the uri wins over id for odata:id.
        if (meta != null) {
            row.put("odata:id", text(meta, "uri", "id"));
            row.put("odata:etag", text(meta, "etag"));
            row.put("odata:type", text(meta, "type"));
        }
        Iterator<Map.Entry<String, JsonNode>> fields = entry.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            String name = f.getKey();
            if (name.equals("__metadata")) {
                continue;
            }
            // For example, odata.etag and @odata.etag both become odata:etag, and @odata.editLink
            // becomes odata:editlink. Other control keys are dropped.
            if (name.startsWith("odata.") || name.startsWith("@odata.")) {
                String key = name.substring(name.indexOf('.') + 1);
                if (key.equals("id") || key.equals("etag") || key.equals("type") || key.equals("editLink")) {
                    row.put(key.equals("editLink") ? "odata:editlink" : "odata:" + key, f.getValue().asText());
                }
                continue;
            }
            if (name.contains("@odata.") || name.contains("@")) {
                continue;
            }
            putJsonValue(row, name, f.getValue());
        }
        // The edit link serves only as a fallback id, resolved against url when there is one. It
        // is removed in every case, so it never becomes a column.
        if (PlatformUtil.isEmpty(row.get("odata:id")) && !PlatformUtil.isEmpty(row.get("odata:editlink"))) {
            row.put("odata:id", PlatformUtil.isEmpty(url) ? row.get("odata:editlink") : resolve(url, row.get("odata:editlink")));
        }
        row.remove("odata:editlink");
        rows.add(row);
    }

    private void putJsonValue(Map<String, String> row, String name, JsonNode v) {
        if (v.isObject()) {
            // Deferred navigation links and objects that hold only __metadata give no column. A
            // results array is stored as its JSON text.
            if (v.has("__deferred") || v.has("__metadata") && v.size() == 1) {
                return;
            }
            if (v.has("results") && v.get("results").isArray()) {
                row.put(name, v.get("results").toString());
                return;
            }
            // Complex values are flattened with underscores. For example, {"Address":{"City":"X"}}
            // gives Address_City = X, and deeper nesting gives names like Address_Geo_Lat.
            Iterator<Map.Entry<String, JsonNode>> it = v.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> c = it.next();
                if (!c.getKey().startsWith("__") && !c.getKey().contains("@")) {
                    putJsonValue(row, name + "_" + c.getKey(), c.getValue());
                }
            }
        } else if (v.isArray()) {
            // Arrays are kept as their JSON text, such as ["a","b"].
            row.put(name, v.toString());
        } else {
            row.put(name, v.isNull() ? null : v.asText());
        }
    }

    private static String text(JsonNode node, String... names) {
        // Returns the first named key that is present and not JSON null. A null node gives null.
        for (String n : names) {
            if (node != null && node.has(n) && !node.get(n).isNull()) {
                return node.get(n).asText();
            }
        }
        return null;
    }

    // ---- Atom

    private void readAtom(String text, List<Map<String, String>> rows, String[] paging) throws InfoException {
        XmlDocument doc = new XmlDocument();
        doc.load(text);
        Element root = doc.getRoot();
        String name = XmlDocument.localName(root);
        // A lone entry or a properties root yields exactly one row and no paging.
        if (name.equals("entry")) {
            addAtomEntry(root, rows);
            return;
        }
        if (name.equals("properties")) {
            Map<String, String> row = new java.util.LinkedHashMap<>();
            putProperties(row, "", root);
            rows.add(row);
            return;
        }
        if (!name.equals("feed")) {
            throw new InvalidRequestException("The answer is neither a feed nor an entry (" + name + ").");
        }
        // If several rel=next links appear, the last one wins.
        for (Element link : SoapClient.children(root, "link")) {
            if ("next".equals(link.getAttribute("rel"))) {
                paging[0] = link.getAttribute("href");
            }
        }
        Element count = SoapClient.child(root, "count");
        paging[1] = count == null ? null : count.getTextContent().trim();
        for (Element entry : SoapClient.children(root, "entry")) {
            addAtomEntry(entry, rows);
        }
    }

    private void addAtomEntry(Element entry, List<Map<String, String>> rows) {
        if (!PlatformUtil.isEmpty(pushOnNavigation)) {
            for (Element link : SoapClient.children(entry, "link")) {
                // A link matches by its title or by a rel ending in /Name. Only the first match is
                // used. If it has no inline content, this entry adds no rows at all, not even the
                // parent.
                if (link.getAttribute("title").equals(pushOnNavigation) || link.getAttribute("rel").endsWith("/" + pushOnNavigation)) {
                    Element inline = SoapClient.child(link, "inline");
                    int first = rows.size();
                    if (inline != null) {
                        for (Element c : SoapClient.children(inline, null)) {
                            if (XmlDocument.localName(c).equals("feed")) {
                                for (Element e : SoapClient.children(c, "entry")) {
                                    addAtomEntry(e, rows);
                                }
                            } else if (XmlDocument.localName(c).equals("entry")) {
                                addAtomEntry(c, rows);
                            }
                        }
                    }
                    Element content = SoapClient.child(entry, "content");
                    // Without content, the parent's properties are read directly from the entry.
                    Element props = content == null ? SoapClient.child(entry, "properties") : SoapClient.child(content, "properties");
                    Map<String, String> parent = new java.util.LinkedHashMap<>();
                    if (props != null) {
                        putProperties(parent, "", props);
                    }
                    putParentKeys(parent::get, rows, first);
                    return;
                }
            }
        }
        Map<String, String> row = new java.util.LinkedHashMap<>();
        Element id = SoapClient.child(entry, "id");
        if (id != null) {
            row.put("odata:id", id.getTextContent().trim());
        }
        for (Element link : SoapClient.children(entry, "link")) {
            if ("edit".equals(link.getAttribute("rel")) && !PlatformUtil.isEmpty(url) && (id == null || !id.getTextContent().trim().startsWith("http"))) {
                row.put("odata:id", resolve(url, link.getAttribute("href")));
            }
        }
        // The etag is read from the older data services metadata namespace first, then from the
        // OASIS one.
        String etag = entry.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "etag");
        if (PlatformUtil.isEmpty(etag)) {
            etag = entry.getAttributeNS("http://docs.oasis-open.org/odata/ns/metadata", "etag");
        }
        if (!PlatformUtil.isEmpty(etag)) {
            row.put("odata:etag", etag);
        }
        Element category = SoapClient.child(entry, "category");
        if (category != null) {
            // A leading # is stripped, so #Model.Order gives Model.Order.
            row.put("odata:type", category.getAttribute("term").replaceFirst("^#", ""));
        }
        Element content = SoapClient.child(entry, "content");
        Element props = content == null ? null : SoapClient.child(content, "properties");
        if (props == null) {
            props = SoapClient.child(entry, "properties");
        }
        if (props != null) {
            putProperties(row, "", props);
        }
        rows.add(row);
    }

    /**
     * The rows from first on (the entries of an expanded navigation property) get their parent's
     * keys: each parentid:{property} input names the column the parent's property goes to.
     */
    private void putParentKeys(java.util.function.Function<String, String> parent, List<Map<String, String>> rows, int first) {
        // For example, input parentid:OrderID = ParentOrder gives each child row a ParentOrder
        // column holding the parent's OrderID. The prefix is matched in any case, and substring(9)
        // drops its 9 characters.
        for (String n : context.getInputs().names()) {
            if (n.toLowerCase().startsWith("parentid:")) {
                for (Map<String, String> row : rows.subList(first, rows.size())) {
                    row.put(context.getInputs().getValue(n), parent.apply(n.substring(9)));
                }
            }
        }
    }

    private void putProperties(Map<String, String> row, String prefix, Element props) {
        for (Element p : SoapClient.children(props, null)) {
            String name = prefix + XmlDocument.localName(p);
            // m:null="true" in either namespace gives null rather than empty text.
            boolean isNull = "true".equals(p.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "null"))
                || "true".equals(p.getAttributeNS("http://docs.oasis-open.org/odata/ns/metadata", "null"));
            if (isNull) {
                row.put(name, null);
            } else if (!SoapClient.children(p, null).isEmpty() && !SoapClient.children(p, "element").isEmpty()) {
                List<String> items = new ArrayList<>();
                for (Element el : SoapClient.children(p, "element")) {
                    items.add(el.getTextContent());
                }
                row.put(name, String.join(",", items));
            } else if (!SoapClient.children(p, null).isEmpty()) {
                putProperties(row, name + "_", p);
            } else {
                row.put(name, p.getTextContent());
            }
        }
    }
}
