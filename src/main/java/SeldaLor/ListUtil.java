package SeldaLor;

import java.util.List;

/** Lookups on lists of strings. */
public class ListUtil {
    private ListUtil() {
    }

    /** The entry equal to the key, ignoring case, or null. */
    public static String findValue(List<String> values, String key) {
        // A null list and null entries are skipped. The first match wins and is returned in its
        // own case.
        if (values != null) for (String v : values) if (v != null && v.equalsIgnoreCase(key)) return v;
        return null;
    }

    /** The entries as an array; a missing list gives an empty one. */
    public static String[] toArray(List<String> values) { return values == null ? new String[0] : values.toArray(new String[0]); }
}
