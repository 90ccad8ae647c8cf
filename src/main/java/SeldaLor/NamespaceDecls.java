package SeldaLor;

/** The ns declarations of operation descriptors ("<ns prefix='http' name='http://www.rssbus.com/ns?http/' />"). */
public class NamespaceDecls {
    private static final String BASE = "http://www.rssbus.com/ns?";

    public static String forPrefix(String prefix) {
        return "<ns prefix='" + prefix + "' name='" + BASE + prefix + "/' />";
    }

    /** A prefix under another one: "header" under "http" is http://www.rssbus.com/ns?http/header/. */
    public static String forSubPrefix(String parent, String prefix) {
        return "<ns prefix='" + prefix + "' name='" + BASE + parent + "/" + prefix + "/' />";
    }
}
