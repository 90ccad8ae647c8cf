package SeldaLor;

/**
 * One attribute of an element as InfoReader reports it: its local name, value and kind (its
 * prefix, "" when it has none; "other" for "other:" attributes).
 */
public class ParseItem {
    private final String prefix;
    private final String name;
    private final String value;
    /** The element the attribute belongs to. */
    public String operation;

    public ParseItem(String qualifiedName, String value, String operation) {
        // Only the first colon splits: "a:b:c" gives the kind "a" and the name "b:c".
        int colon = qualifiedName.indexOf(':');
        this.prefix = colon < 0 ? "" : qualifiedName.substring(0, colon);
        this.name = colon < 0 ? qualifiedName : qualifiedName.substring(colon + 1);
        this.value = value;
        this.operation = operation;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getKind() {
        return prefix;
    }

    public String getQualifiedName() {
        // Rebuilds the name as given: a name with no prefix comes back with no colon, and "x:y"
        // comes back as "x:y".
        return prefix.isEmpty() ? name : prefix + ":" + name;
    }
}
