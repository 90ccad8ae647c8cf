package SeldaLor;

/** The callbacks of InfoReader while it reads a document. */
public interface ParseHandler {
    void onStart(String charSet);

    void onEnd(String str);

    /**
     * One call per element start, with its namespace URI (or ""), local name and attribute text;
     * the reader's root node then holds the attributes as ParseItems. isComplete is set for an
     * element that closes itself.
     */
    void onElement(String uri, String name, String attrs, boolean isComplete);

    void onText(String str);

    /**
     * line is where the reader found the problem.
     */
    void onError(int line, String message);

    void onList(String name, String[] value);

    void onComment(String str);

    void onCdata(String str);

    void onDoctype(String str);

    void onProperty(String name, String value);

    void onEntity(String buffer, String sub, String pub, boolean isParam);

    void onAttribute(String name, String value);
}
