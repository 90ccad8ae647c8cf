package SeldaLor;

/** The callbacks of the Webs client (SharePointConnection) while it reads the subsites of a site. */
public interface ExportListener {
    void onLabel(String label);

    /**
     * These overloads differ only in parameter types; a call binds to one by its argument types at
     * compile time.
     */
    void onEvent(String first, String second, String third, boolean flag, String fourth);

    void onEvent(String first, String second, String third, String fourth, String fifth);

    void onEvent(String first, String second, String third, String fourth, int number);

    void onEvent(String first, int second, int third, String fourth, String fifth, String sixth, String seventh, int eighth, String ninth);

    void onEvent(int code, String text);

    void onEvent(String first, String second, String third, String fourth);

    /** A server certificate the JDK does not trust; result[0] is the decision, in and out. */
    void processBlob(byte[] data, String first, String second, String third, boolean[] result);

    /** One subsite: its title and URL. */
    void writeLink(String title, String url);
}
