package SeldaLor;

/** Tells whether a table-listing job has anything to add for the request. */
public class ContextValidator {
    /** False when the request asks only for views (TableType=VIEW), which a table listing has none of. */
    public static boolean shouldRun(Context context) {
        String type = context.getValue("tabletype");
        // TableType is trimmed and compared without case, so " view " skips the listing, while
        // empty or "TABLE" runs it.
        return PlatformUtil.isEmpty(type) || !type.trim().equalsIgnoreCase("VIEW");
    }
}
