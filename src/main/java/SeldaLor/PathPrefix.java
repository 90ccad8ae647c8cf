package SeldaLor;

import java.nio.charset.StandardCharsets;

/**
 * A mutable text buffer for paths, names and prefixes. PathBuilder is the same buffer under the
 * name the storage clients use.
 */
public class PathPrefix {
    protected final StringBuilder text = new StringBuilder();
    private boolean set;

    public int length() { return text.length(); }

    public String getValue() { return text.toString(); }

    public void setValue(String value) {
        text.setLength(0);
        if (value != null) text.append(value);
        // An empty string counts as set; only null leaves the buffer unset, which is how getRaw
        // tells "" from nothing.
        set = value != null;
    }

    public String getText() { return getValue(); }

    public void setText(String value) { setValue(value); }

    /** The text as set, or null when nothing was set since the last clear. */
    public String getRaw() { return set ? getValue() : null; }

    public void clear() { setValue(null); }

    /** One byte per char, so data appended as bytes comes back unchanged and length() counts it. */
    public byte[] getBytes() { return getValue().getBytes(StandardCharsets.ISO_8859_1); }

    /** Drops the first n chars. */
    public void consume(int n) { text.delete(0, Math.min(n, text.length())); }

    public void append(String s) {
        if (s != null) text.append(s);
        // The buffer is marked set even when s is null, so append(null) turns an unset buffer into
        // a set, empty one.
        set = true;
    }

    public boolean endsWith(String s) { return getValue().endsWith(s); }

    public boolean equalsText(String s) { return getValue().equals(s); }

    /** Case-insensitive, and null only matches an unset buffer. */
    public boolean matches(String s) {
        // matches(null) is true only for an unset buffer; a buffer set to "" does not match null.
        return s == null ? getRaw() == null : getValue().equalsIgnoreCase(s);
    }

    /** Sets a folder prefix: a non-empty one always ends with "/". */
    public void setPrefix(String prefix) {
        setValue(prefix);
        // Only a non-empty prefix gets the slash: "dir" becomes "dir/", and null or "" stays
        // empty.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '/') text.append('/');
    }

    public String getPrefix() { return getValue(); }

    /** True when the path names the prefix folder itself, with or without its trailing "/". */
    public boolean isPrefix(String path) {
        // Comparing against path + "/" lets "dir" match a stored "dir/"; an empty prefix never
        // matches.
        return path != null && text.length() > 0 && (equalsText(path) || equalsText(path + "/"));
    }

    @Override
    public String toString() { return getValue(); }
}
