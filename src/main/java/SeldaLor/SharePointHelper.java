package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the upload and copy jobs. A library may name a subsite before a colon
 * ("team/projects:Shared Documents"): getSubsite gives the subsite, getTableName the library.
 */
public class SharePointHelper {
    public static String getSubsite(String library) {
        // The last colon splits, so "a:b:c" gives the subsite "a:b". A null name or one without a
        // colon gives an empty subsite.
        int colon = library == null ? -1 : library.lastIndexOf(':');
        return colon < 0 ? "" : library.substring(0, colon);
    }

    public static String getTableName(String library) {
        int colon = library == null ? -1 : library.lastIndexOf(':');
        // A null name stays null, and a name without a colon is the library as it stands.
        // "team/projects:Shared Documents" gives "Shared Documents".
        return colon < 0 ? library : library.substring(colon + 1);
    }

    /** The stream a caller left in the attribute of that name, or else the input's value. */
    public static Object getFileInput(Context context, String name) {
        // An attribute of that name wins over an input of the same name, even when the input holds
        // a value.
        Object o = context.getAttribute(name);
        return o != null ? o : context.getInput(name);
    }

    /**
     * Several values in one string, separated by commas; a value in double quotes may hold commas
     * ("" is a quote). An unclosed quote is an error.
     */
    public static String[] splitValues(Context context, String text) throws InfoException {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes a doubled quote is one literal quote, and both characters are used up.
            // Outside quotes "" only toggles twice and adds nothing.
            if (c == '"' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                cur.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                // Each value is trimmed, so spaces around commas drop, and so do spaces at the
                // edges of a quoted value. 'a, "b,c" ,d' gives a, b,c and d.
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (quoted) {
            throw new InfoException("SharePointException", "A quote is not closed in " + text + ".");
        }
        // The last value is always added, so "" gives one empty value and "a," gives "a" and "".
        out.add(cur.toString().trim());
        return out.toArray(new String[0]);
    }

    public static String[] splitNames(Context context, String text) throws InfoException {
        return splitValues(context, text);
    }

    /**
     * Writes the metadata (field name or display name → value) to the item of the library with
     * spsUpdateItem, run by the context.
     */
    public static void updateMetadata(Context context, String library, Hashtable values, String id) throws InfoException {
        RequestParams params = RequestParamsFactory.create();
        // The keys and values are cast to String, so another type throws a ClassCastException.
        for (Object o : values.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            params.set((String) e.getKey(), (String) e.getValue());
        }
        // Only the library part goes out; a subsite before the colon is dropped here.
        params.set("list", getTableName(library));
        params.set("itemid", id);
        params.set("cmd", "Update");
        ((OperationRunner) context).run(new UpdateItemOperation(), params, row -> { });
    }
}
