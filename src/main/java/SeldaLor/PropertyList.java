package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection properties a connector describes, in order. Built from the flat table of
 * ConnectorInfo: 18 strings a property (display name, description, type, allowed values, default,
 * category, required flag, -, OAuth-token flag, PASSWORD/SENSITIVE, key, order, group,
 * condition, key again, RequiredBasic, -, -).
 */
public class PropertyList {
    static final int STRIDE = 18;
    private final List<PropertyMetadata> properties = new ArrayList<>();

    public PropertyList() {
    }

    public PropertyList(String[] table) {
        // A partial trailing record is rejected instead of being read past the end of the array.
        if (table.length % STRIDE != 0) {
            throw new IllegalArgumentException("The property table has " + table.length + " strings, not a multiple of " + STRIDE + ".");
        }
        for (int i = 0; i < table.length; i += STRIDE) {
            // The key at offset 10 becomes the name and offset 0 the display name. Offsets 7, 8
            // and 14 to 17 are not read. The required flag defaults to false and the order to 0.
            properties.add(new PropertyMetadata(table[i + 10], table[i], table[i + 1], table[i + 2], table[i + 3], table[i + 4],
                table[i + 5], PlatformUtil.parseBoolean(table[i + 6], false), table[i + 9], PlatformUtil.toInt(table[i + 11], 0),
                table[i + 12], table[i + 13]));
        }
    }

    public void add(PropertyMetadata property) {
        properties.add(property);
    }

    public int size() {
        return properties.size();
    }

    public PropertyMetadata get(int index) {
        return properties.get(index);
    }

    /** The property of that name (ignoring case), or null. */
    public PropertyMetadata find(String name) {
        for (PropertyMetadata p : properties) {
            // Entries without a name are skipped; when names repeat, the first match wins.
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public List<PropertyMetadata> getProperties() {
        return properties;
    }
}
