package SeldaLor;

import java.util.TreeMap;

/**
 * The metadata of the connection properties, read from the property table (SharePointNames: 19
 * strings a property: name, display name, type, default, allowed values, description,
 * required-in-basic-form, category, documented flag, PASSWORD/SENSITIVE, order, group,
 * condition, ...), found by name without regard to case.
 */
public class PropertyRegistry {
    static final int STRIDE = 19;
    /**
     * Filled once on first use, under the class lock; every later call returns the same map.
     */
    private static TreeMap<String, PropertyMetadata> properties;

    private static synchronized TreeMap<String, PropertyMetadata> load() {
        if (properties == null) {
            TreeMap<String, PropertyMetadata> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String[] t = new SharePointNames().getNames();
            // A partial trailing record is dropped without error, unlike in PropertyList, which
            // rejects it.
            for (int i = 0; i + STRIDE <= t.length; i += STRIDE) {
                // The offsets differ from PropertyList: the name is at 0, and a property is
                // required when offset 16 equals "RequiredBasic". A repeated name keeps the last
                // record.
                m.put(t[i], new PropertyMetadata(t[i], t[i + 1], t[i + 5], t[i + 2], t[i + 4], t[i + 3], t[i + 7],
                    PlatformUtil.equalsIgnoreCase(t[i + 16], "RequiredBasic"), t[i + 9], PlatformUtil.toInt(t[i + 10], 0), t[i + 11], t[i + 12]));
            }
            properties = m;
        }
        return properties;
    }

    /** The property's metadata, or null for a name the table lacks. */
    public static PropertyMetadata getMetadata(String name) {
        // Ignores surrounding spaces as well as case.
        return name == null ? null : load().get(name.trim());
    }
}
