package SeldaLor;

/** The path buffer with the extra calls of the storage clients. */
public class PathBuilder extends PathPrefix {
    public void set(String value) { setValue(value); }

    /** Back to unset, as after clear. */
    public void reset() { clear(); }

    public void appendChar(char c) { append(String.valueOf(c)); }

    public boolean startsWith(String s) { return getValue().startsWith(s); }

    /** True for the folder path itself and for every path below it. */
    public boolean isUnder(String folder) {
        String p = getValue();
        // A trailing "/" on the folder is dropped, so "a/" and "a" cover the same paths.
        String f = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        // Requiring the "/" after the folder keeps "a/bc" from counting as under "a/b".
        return p.equals(f) || p.startsWith(f + "/");
    }
}
