package SeldaLor;

/**
 * Receives what a StreamParser makes of bytes: the decoded characters, and the markup events of
 * a parser that reports them.
 */
public interface StreamListener {
    /** The charset the listener wants, or null for the parser's own. */
    String getEncoding();

    void onCharacters(char[] chars, int start, int length) throws Exception;

    void onTag(String element, int type, String location);

    void onAttribute(int type, String prefix, String value);

    void onComment(int kind, String comment);

    void onLevel(int level);

    void onProcessingInstruction(int prefix, String value);

    void onFlags(String element, boolean[] flags);

    void onElement(String element, String prefix, String location, String namespace, String qname, boolean dup);

    void onData(byte[] data, String element, String prefix, String location, boolean[] flags);

    void onText(String value);

    void onCount(int total);

    void onEntity(String entity, int type, String value);
}
