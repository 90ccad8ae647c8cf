/*
 * Parses a links answer as JSON or XML, collects the link values under each destination path, and
 * pairs each value with its output name. It then pushes one context row per distinct link. Callers
 * set the destinations, content type and input before calling parse. The validate flag turns an
 * answer with no links into an error.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;

/**
 * Reads the links of an entry ($links or $ref answers) and pushes one row per link. The
 * destinations map paths to output names: a JSON path under "/json" ("[@odata.id]" names a
 * member literally) or an XML path of local names, "@attr" at its end naming an attribute. Arrays
 * along a path are walked through.
 */
public class LinksReader {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    protected final Context context;
    private Hashtable<String, String> destinations = new Hashtable<>();
    private List<String> arrays = new ArrayList<>();
    private String contentType = "";
    private String input = "";
    private boolean validate;

    public LinksReader(Context context) {
        this.context = context;
    }

    public void setValidate(boolean validate) { this.validate = validate; }

    public void setDestinations(Hashtable<String, String> destinations) { this.destinations = destinations; }

    public void setArrays(List<String> arrays) { this.arrays = arrays; }

    public void setContentType(String contentType) { this.contentType = contentType == null ? "" : contentType; }

    public void setInput(String input) { this.input = input == null ? "" : input.trim(); }

    public void parse() throws InfoException {
        List<String> links = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // JSON is chosen when the content type contains "json" or the trimmed input starts with
        // "{"; anything else goes to the XML reader.
        boolean json = contentType.contains("json") || input.startsWith("{");
        if (json) {
            JsonNode root;
            try {
                root = MAPPER.readTree(input);
            } catch (Exception e) {
                throw new InvalidRequestException("The links answer is not JSON: " + ErrorFactory.describe(e));
            }
            // A top-level "d" wrapper is unwrapped when present, so wrapped and bare answers are
            // walked from the same level.
            JsonNode d = root.has("d") ? root.get("d") : root;
            for (Map.Entry<String, String> dest : destinations.entrySet()) {
                // substring(5) drops "/json", leading slashes are stripped, and the rest splits
                // into steps: "/json/results/uri" gives the steps results and uri.
                collect(d, dest.getKey().substring(5).replaceAll("^/+", "").split("/"), 0, links);
                // links and names stay parallel by index, so each link just collected for this
                // destination gets this destination's output name.
                while (names.size() < links.size()) {
                    names.add(dest.getValue());
                }
            }
        } else {
            XmlDocument doc = new XmlDocument();
            doc.load(input);
            for (Map.Entry<String, String> dest : destinations.entrySet()) {
                String path = dest.getKey();
                String attr = null;
                // Everything after the first "@" is an attribute name: "entry/link@href" reads the
                // href attribute of each element found at entry/link.
                if (path.contains("@")) {
                    attr = path.substring(path.indexOf('@') + 1);
                    path = path.substring(0, path.indexOf('@'));
                }
                for (Element e : doc.findAll(path)) {
                    links.add(attr == null ? e.getTextContent().trim() : e.getAttribute(attr));
                    names.add(dest.getValue());
                }
            }
        }
        if (validate && links.isEmpty()) {
            throw new InvalidRequestException("The answer holds no links.");
        }
        // A repeated link is pushed only once, under the name of its first occurrence.
        // Destinations come from a Hashtable, whose iteration order is not fixed.
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < links.size(); i++) {
            if (seen.add(links.get(i))) {
                context.setValue(names.get(i), links.get(i));
                context.pushRow();
            }
        }
    }

    /**
     * Follows steps from index i and adds each value node reached after the last step to out.
     * Arrays fan out to every element at the same step, and a null node ends its branch.
     */
    private static void collect(JsonNode node, String[] steps, int i, List<String> out) {
        if (node == null) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode n : node) {
                collect(n, steps, i, out);
            }
            return;
        }
        // An object holding a "results" array is entered without using up a step, unless the step
        // itself names "results".
        if (node.has("results") && node.get("results").isArray() && i < steps.length && !steps[i].equals("results")) {
            collect(node.get("results"), steps, i, out);
            return;
        }
        // Only value nodes count after the last step; an object left there adds nothing.
        if (i == steps.length) {
            if (node.isValueNode()) {
                out.add(node.asText());
            }
            return;
        }
        String step = steps[i];
        // Empty steps, such as those from doubled slashes, are skipped without moving the node.
        if (step.isEmpty()) {
            collect(node, steps, i + 1, out);
            return;
        }
        // A step such as "[@odata.id]" becomes the literal member name "odata.id", so its dot is
        // not treated as a separator.
        if (step.startsWith("[@") && step.endsWith("]")) {
            step = step.substring(2, step.length() - 1);
        }
        collect(node.get(step), steps, i + 1, out);
    }
}
