package SeldaLor;

/** Tells whether a view-listing job has anything to add for the request. */
public class RequestFilter {
    /** False when the request asks only for tables (TableType=TABLE), which a view listing has none of. */
    public static boolean accepts(Context context) {
        String type = context.getValue("tabletype");
        // Null or blank accepts; spaces and case are ignored, so " table " is refused.
        return PlatformUtil.isEmpty(type) || !type.trim().equalsIgnoreCase("TABLE");
    }
}
