package SeldaLor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Writes decoded JSON to the context as rows. The root path names where the rows are ("/json"
 * is the whole value, "/json/value" its value member): an array there gives a row per element,
 * an object one row. An object's members are columns, nested ones as parent_child; arrays stay
 * JSON text. Wrapped writes the whole value as one "json" column instead; with a schema only its
 * columns are written; with the header enabled, each row also carries the renamed paths given to
 * begin as its first values.
 */
public class JsonWriter {
    public static final int DEFAULT_MODE = 0;
    private final Context context;
    private boolean enabled = true;
    private int mode = DEFAULT_MODE;
    private boolean wrapped;
    private boolean headerEnabled;
    private Schema schema;
    private String rootPath = "/json";
    /**
     * Keys are flattened member names; values are the output names written to the context.
     */
    private Hashtable renames = new Hashtable();
    private boolean pushRows = true;
    private int rows;

    public JsonWriter(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setMode(int mode) { this.mode = mode; }

    public void setWrapped(boolean wrapped) { this.wrapped = wrapped; }

    public void setHeaderEnabled(boolean headerEnabled) { this.headerEnabled = headerEnabled; }

    public void setSchema(Schema schema) { this.schema = schema; }

    /** Starts the output: the renames (column → output name), the root path, and whether rows are pushed. */
    public void begin(Hashtable renames, String rootPath, boolean pushRows) {
        this.renames = renames == null ? new Hashtable() : renames;
        // An empty root path means the whole value.
        this.rootPath = PlatformUtil.isEmpty(rootPath) ? "/json" : rootPath;
        this.pushRows = pushRows;
        rows = 0;
    }

    public void write(JsonNode value) throws InfoException {
        if (!enabled || value == null) {
            return;
        }
        if (wrapped) {
            // Wrapped output ignores the root path and the renames: one row whose json column
            // holds the whole value as text.
            put(Map.of("json", value.toString()));
            return;
        }
        JsonNode at = value;
        // The leading /json is removed and the rest is walked member by member: "/json/value"
        // gives ["", "value"], and empty steps are skipped.
        for (String step : rootPath.replaceFirst("^/json", "").split("/")) {
            if (!step.isEmpty() && at != null) {
                at = at.get(step);
            }
        }
        // A missing member on the path writes no rows.
        if (at == null) {
            return;
        }
        if (at.isArray()) {
            for (JsonNode e : at) {
                put(flatten(e));
            }
        } else {
            put(flatten(at));
        }
    }

    private Map<String, String> flatten(JsonNode node) {
        Map<String, String> out = new LinkedHashMap<>();
        if (node.isObject()) {
            flatten("", node, out);
        } else {
            // A scalar element such as 5 in [5, 6] becomes a row with one column named value; JSON
            // null becomes a null value.
            out.put("value", node.isNull() ? null : node.asText());
        }
        return out;
    }

    private void flatten(String prefix, JsonNode node, Map<String, String> out) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = prefix + f.getKey();
            // Nested objects add their members under the parent's prefix: {"a":{"b":1}} gives
            // column a_b = "1".
            if (f.getValue().isObject()) {
                flatten(name + "_", f.getValue(), out);
            } else {
                // Arrays stay as their JSON text, so [1,2] is written as "[1,2]".
                out.put(name, f.getValue().isNull() ? null : f.getValue().isContainerNode() ? f.getValue().toString() : f.getValue().asText());
            }
        }
    }

    private void put(Map<String, String> row) throws InfoException {
        if (headerEnabled) {
            // json:row is the 0-based number of this row, set before its values.
            context.setValue("json:row", String.valueOf(rows));
        }
        for (Map.Entry<String, String> v : row.entrySet()) {
            // The schema filters by flattened name, before any rename applies.
            if (schema == null || schema.includes(v.getKey())) {
                Object rename = renames.get(v.getKey());
                context.setValue(rename == null ? v.getKey() : rename.toString(), v.getValue());
            }
        }
        rows++;
        if (pushRows) {
            context.pushRow();
        }
    }

    /** Ends the output; the count of rows written is the "json:rows" of the last context row when the header is enabled. */
    public void finish() throws InfoException {
        // No rows means no json:rows value.
        if (headerEnabled && rows > 0) {
            context.setValue("json:rows", String.valueOf(rows));
        }
    }
}
