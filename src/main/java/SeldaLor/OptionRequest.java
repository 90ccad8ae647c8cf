package SeldaLor;

/** One option access: "name" reads the option, "name=value" sets it. */
class OptionRequest {
    private final String name;
    private final String rawValue;

    OptionRequest(String setting) {
        // Only the first '=' splits: "a=b=c" gives the name "a" and the value "b=c".
        int eq = setting.indexOf('=');
        if (eq < 0) {
            name = setting.trim();
            rawValue = null;
        } else {
            // The name is trimmed. The raw value keeps its spaces; getValue trims them.
            name = setting.substring(0, eq).trim();
            rawValue = setting.substring(eq + 1);
        }
    }

    String getName() {
        return name;
    }

    /** Option names match without regard to case. */
    boolean hasName(String option) {
        return name.equalsIgnoreCase(option);
    }

    boolean isGet() {
        return rawValue == null;
    }

    /** The value as given, spaces included. */
    String getRawValue() {
        return rawValue;
    }

    String getValue() {
        return rawValue == null ? null : rawValue.trim();
    }

    /** "true"/"false" (any case), or a number where non-zero is true. */
    boolean getBoolean() throws WrappedException {
        String v = getValue();
        if ("true".equalsIgnoreCase(v)) return true;
        if ("false".equalsIgnoreCase(v)) return false;
        try {
            // "2" is true and "0" is false. A read request, with a null value, or text such as
            // "yes" ends in the error.
            return Integer.parseInt(v) != 0;
        } catch (RuntimeException e) {
            throw new WrappedException(102, "Invalid boolean value for " + name + ": " + v);
        }
    }
}
