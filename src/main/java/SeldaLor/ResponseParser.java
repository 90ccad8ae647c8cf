package SeldaLor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the error of a service's answer. Paths name JSON members under "/json"
 * ("/json/odata.error/message/value"; "[@odata.id]" names a member with that literal name) or
 * XML elements by local name ("/error/message").
 */
public class ResponseParser {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The error text of the content, or "" when it holds none: the value at messagePath, or at
     * the first of messagePaths found, followed by the code (" (code)") when one is found at
     * codePath or codePaths. The format is JSON or XML; empty means guess from the content.
     */
    public static String getErrorMessage(String content, String format, String messagePath, String codePath,
        String[] messagePaths, String[] codePaths, Context context) throws InfoException {
        if (PlatformUtil.isEmpty(content) || content.trim().isEmpty()) {
            return "";
        }
        String text = content.trim();
        // An empty format guesses from a leading '{' or '['; any given format other than JSON
        // means XML.
        boolean json = PlatformUtil.isEmpty(format) ? text.startsWith("{") || text.startsWith("[") : format.equalsIgnoreCase("JSON");
        String message = find(text, json, messagePath, messagePaths);
        // No message gives "", even when a code is present.
        if (PlatformUtil.isEmpty(message)) {
            return "";
        }
        String code = find(text, json, codePath, codePaths);
        return PlatformUtil.isEmpty(code) ? message : message + " (" + code + ")";
    }

    private static String find(String text, boolean json, String path, String[] paths) {
        // The single path is tried first, then paths in order; the first non-empty value wins.
        if (!PlatformUtil.isEmpty(path)) {
            String v = valueAt(text, json, path);
            if (!PlatformUtil.isEmpty(v)) {
                return v;
            }
        }
        for (int i = 0; paths != null && i < paths.length; i++) {
            String v = valueAt(text, json, paths[i]);
            if (!PlatformUtil.isEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    /** The text at the path, or null when the content does not have it. */
    public static String valueAt(String text, boolean json, String path) {
        // A path of the other format yields null, so one list of paths can serve JSON and XML
        // answers alike.
        if (json != path.startsWith("/json")) {
            return null;
        }
        try {
            if (json) {
                JsonNode node = MAPPER.readTree(text);
                // substring(5) drops "/json": "/json/odata.error/message/value" walks odata.error,
                // message, value, and dots never split a step. "[@odata.id]" names the member
                // "odata.id".
                for (String step : path.substring(5).replaceAll("^/+", "").split("/")) {
                    if (step.isEmpty()) {
                        continue;
                    }
                    if (step.startsWith("[@") && step.endsWith("]")) {
                        step = step.substring(2, step.length() - 1);
                    }
                    // A missing step leaves null for the rest of the walk.
                    node = node == null ? null : node.get(step);
                }
                // Only scalars count: objects, arrays and JSON null give null.
                return node == null || node.isNull() || node.isContainerNode() ? null : node.asText();
            }
            XmlDocument doc = new XmlDocument();
            doc.load(text);
            java.util.List<org.w3c.dom.Element> found = doc.findAll(path);
            return found.isEmpty() ? null : found.get(0).getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    private static final ResponseParser INSTANCE = new ResponseParser();
    private final CalendarFormatter formatter = new CalendarFormatter();

    public static ResponseParser getInstance() {
        return INSTANCE;
    }

    /** A date and time as DATETIME literal text. */
    public String formatDateTime(Calendar c) {
        return formatter.format(c);
    }
}
