package SeldaLor;

/**
 * A name with its prefixed forms ("info_check", "rsb:info_check", ...): qualify gives the form
 * whose prefix is the context's name, or the plain name.
 */
public class PrefixedName {
    private final String name;
    private final String[] forms;

    public PrefixedName(String name, String... forms) {
        this.name = name;
        this.forms = forms;
    }

    public String getName() {
        return name;
    }

    /** The local name with the prefix of the qualified name ("rsb:info_check", "info" gives "rsb:info"). */
    public static String qualify(String qualified, String local) {
        // The colon must follow at least one character; a null qualified name or one starting with
        // a colon gives local unchanged.
        int colon = qualified == null ? -1 : qualified.indexOf(':');
        return colon > 0 ? qualified.substring(0, colon + 1) + local : local;
    }

    public String qualify(String context) {
        if (context != null) {
            for (String f : forms) {
                int colon = f.indexOf(':');
                // The prefix is compared ignoring case with the trimmed context; the first
                // matching form wins, otherwise the plain name.
                if (colon > 0 && f.substring(0, colon).equalsIgnoreCase(context.trim())) {
                    return f;
                }
            }
        }
        return name;
    }
}
