package SeldaLor;

/** PlatformUtil under the name the list queries use, with their setting readers. */
public class ValueUtil extends PlatformUtil {
    public static int getInt(Object s, int def) { return toInt(s, def); }

    public static boolean getBoolean(Object s, boolean def) { return toBoolean(s, def); }

    /** The number in the text; throws NumberFormatException when there is none. */
    public static int toInteger(String s) { return toInt(s); }

    /**
     * parseDecimal gets a null default here, so a null result means the text is not a number.
     */
    public static boolean isNumeric(String s) { return parseDecimal(s, null) != null; }

    /** True when both name the same field type, ignoring case. */
    public static boolean isSameType(String type, String other) { return equalsIgnoreCase(type, other); }
}
