package SeldaLor;

import java.io.IOException;

/** PlatformUtil under the name the records file parser uses, with its parse error. */
public class ParseUtil extends PlatformUtil {
    /** The error to throw when a records file cannot be parsed. */
    public static IOException error(String message) { return new IOException(message); }
}
