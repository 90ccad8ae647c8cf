package SeldaLor;

/** Named lists of places to look for a value in a service's answer (PlatformUtil.resolveKey gives the list). */
public enum Key {
    /** Where OData services put the text of an error. */
    ERRORMESSAGE(ODataConstants.ERROR_MESSAGE_PATHS),
    /** Where OData services put the code of an error. */
    ERRORCODE(ODataConstants.ERROR_CODE_PATHS);

    private final String[] paths;

    Key(String[] paths) {
        this.paths = paths;
    }

    public String[] getPaths() {
        // A copy, so callers cannot change the paths the constant holds.
        return paths.clone();
    }
}
