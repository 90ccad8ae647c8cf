package SeldaLor;

import java.util.Map;
import java.util.TreeMap;

/** Reads values by name from a value source written as "name=value;name2='value 2'". */
public class ValueResolver {
    /**
     * Keys ignore case, so "User" and "user" read the same value.
     */
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ValueResolver(String source) throws InfoException {
        values.putAll(ConnectionContext.parseConnectionString(source));
    }

    /** The value of that name, or null. */
    public String resolve(String name) {
        // Spaces around the asked name are ignored; a null name gives null.
        return name == null ? null : values.get(name.trim());
    }
}
