package SeldaLor;

/** Reads connection property values as flags and numbers. */
public class BooleanParser {
    protected BooleanParser() {
    }

    /** True for "true", "yes", "on" and "1" in any case; false for anything else. */
    public static boolean parse(String value) {
        if (value == null) return false;
        // Surrounding spaces are ignored, so " Yes " is true; "2" is false.
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }

    /** The number in the text; 0 when it is null or blank. Throws NumberFormatException otherwise. */
    public static double parseNumber(String value) {
        if (value == null || value.trim().length() == 0) return 0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // The message shows the value as given, before trimming.
            throw new NumberFormatException("The value '" + value + "' is not a valid number.");
        }
    }
}
