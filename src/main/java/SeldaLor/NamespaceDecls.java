package SeldaLor;

/** The ns declarations of operation descriptors ("<ns prefix='http' name='<descriptor namespace>http/' />"). */
public class NamespaceDecls {
    /**
     * BASE is the first double-quoted value in the info XML of an empty OperationInfo, cut before
     * "RsbOps".
     */
    static final String BASE = new OperationInfo("", "").toInfoXml().split("\"")[1].split("RsbOps")[0];

    public static String forPrefix(String prefix) {
        // A prefix p gives the namespace BASE + p + "/".
        return "<ns prefix='" + prefix + "' name='" + BASE + prefix + "/' />";
    }

    /** A prefix under another one: "header" under "http" is <descriptor namespace>http/header/. */
    public static String forSubPrefix(String parent, String prefix) {
        return "<ns prefix='" + prefix + "' name='" + BASE + parent + "/" + prefix + "/' />";
    }
}
