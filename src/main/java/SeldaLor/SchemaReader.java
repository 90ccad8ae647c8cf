package SeldaLor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a schema file (an rsb:info script, as CreateSchema writes them): the info's settings come
 * back as params, and each attr element as one row (a Hashtable of its attributes, with the
 * attribute name as the item title and its description as the item description).
 */
public class SchemaReader {
    private Vector rows;
    private RequestParams params;

    public void parse(String schemaName) throws InfoException {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(schemaName).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new InfoException("SharePointException", "Cannot read the schema " + schemaName + ": " + ErrorFactory.describe(e), e);
        }
        ScriptNode root = InfoReader.parseScript(text);
        ScriptNode info = root.find("info");
        if (info == null) {
            throw new InfoException("SharePointException", "The schema " + schemaName + " has no rsb:info.");
        }
        params = new UserAuth();
        for (String[] a : info.attributes) {
            params.set(a[0], a[1]);
        }
        rows = new Vector();
        for (ScriptNode attr : info.children) {
            if (attr.name.equalsIgnoreCase("attr")) {
                Hashtable row = new Hashtable();
                for (String[] a : attr.attributes) {
                    row.put(a[0], a[1]);
                }
                row.put(SharePointSettings.titleColumn, PlatformUtil.orDefault(attr.get("name"), ""));
                row.put(SharePointSettings.descColumn, PlatformUtil.orDefault(attr.get("desc"), PlatformUtil.orDefault(attr.get("description"), "")));
                rows.add(row);
            }
        }
    }

    public Vector getRows() {
        return rows;
    }

    public RequestParams getParams() {
        return params;
    }
}
