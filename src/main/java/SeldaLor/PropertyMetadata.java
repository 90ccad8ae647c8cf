package SeldaLor;

/**
 * The description of one connection property: its name, display name, description, type
 * (String, Integer/int, Boolean), allowed values (comma list, or empty), default, category,
 * whether it is required, whether its value is a password or otherwise sensitive, its order and
 * group, and the condition under which it applies ("AuthScheme=Basic,Digest").
 */
public class PropertyMetadata {
    private final String name;
    private final String displayName;
    private final String description;
    private final String type;
    private final String allowedValues;
    private final String defaultValue;
    private final String category;
    private final boolean required;
    private final String sensitivity;
    private final int order;
    private final String group;
    private final String condition;

    public PropertyMetadata(String name, String displayName, String description, String type, String allowedValues,
            String defaultValue, String category, boolean required, String sensitivity, int order, String group, String condition) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.type = type;
        // Null allowed values, sensitivity and condition become empty strings, so the checks below
        // never see null.
        this.allowedValues = allowedValues == null ? "" : allowedValues;
        this.defaultValue = defaultValue;
        this.category = category;
        this.required = required;
        this.sensitivity = sensitivity == null ? "" : sensitivity;
        this.order = order;
        this.group = group;
        this.condition = condition == null ? "" : condition;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public String getType() { return type; }
    public String getDefaultValue() { return defaultValue; }
    public String getCategory() { return category; }
    public boolean isRequired() { return required; }
    public int getOrder() { return order; }
    public String getGroup() { return group; }
    public String getCondition() { return condition; }

    /** The allowed values; none when any value is allowed. */
    public String[] getAllowedValues() {
        // Entries are split on commas but not trimmed: "A, B" gives "A" and " B". allows and
        // appliesTo trim each entry when they compare.
        return allowedValues.isEmpty() ? new String[0] : allowedValues.split(",");
    }

    /**
     * Ignores case; any other sensitivity marks the value as neither password nor sensitive.
     */
    public boolean isPassword() { return sensitivity.equalsIgnoreCase("PASSWORD"); }

    public boolean isSensitive() { return isPassword() || sensitivity.equalsIgnoreCase("SENSITIVE"); }

    /** True when the value is one of the allowed values (ignoring case), or any value is allowed. */
    public boolean allows(String value) {
        String[] allowed = getAllowedValues();
        if (allowed.length == 0) {
            return true;
        }
        for (String a : allowed) {
            // A null value compares as the empty string, so it matches only an empty entry, as in
            // "A,,B".
            if (a.trim().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return true;
            }
        }
        return false;
    }

    /** True when the condition holds for the other properties' values ("Key=v1,v2"; none always holds). */
    public boolean appliesTo(java.util.function.Function<String, String> properties) {
        // A condition without '=', the empty one included, always applies. Only one key is tested:
        // "AuthScheme=Basic,Digest" holds when AuthScheme is Basic or Digest, ignoring case and
        // surrounding spaces.
        int eq = condition.indexOf('=');
        if (eq < 0) {
            return true;
        }
        // A property with no value compares as empty, as in allows.
        String v = properties.apply(condition.substring(0, eq).trim());
        for (String w : condition.substring(eq + 1).split(",")) {
            if (w.trim().equalsIgnoreCase(v == null ? "" : v.trim())) {
                return true;
            }
        }
        return false;
    }
}
