package SeldaLor;

/** A namespace an operation's info declares (rsb:info's ns element): its prefix and URI. */
public class NamespaceDecl {
    public String prefix;
    public String uri;

    /**
     * Keeps the declaration only when the prefix is an XML name and a URI is given: otherwise the
     * prefix is cleared, and the declaration is dropped.
     */
    public void validate(String prefix, String uri) {
        String p = prefix == null ? null : prefix.trim();
        // The prefix must start with a letter or '_' and go on with letters, digits, '_', '.' or
        // '-'. "http" passes and "1x" fails. A null or blank URI also fails.
        boolean ok = p != null && p.matches("[A-Za-z_][A-Za-z0-9_.-]*") && uri != null && !uri.trim().isEmpty();
        // Both fields are set or cleared together, never one alone.
        this.prefix = ok ? p : null;
        this.uri = ok ? uri.trim() : null;
    }
}
