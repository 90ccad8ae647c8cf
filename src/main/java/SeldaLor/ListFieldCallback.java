package SeldaLor;

/** The callbacks of the ListColumnClient while it reads lists and their columns. */
public interface ListFieldCallback {
    /** One call per list of GetListCollection: ID, ServerTemplate, hidden flag (1), Title twice, DefaultViewUrl, Description, ItemCount, BaseType. */
    void onListRead(String id, int type, int flags, String name, String title, String path, String description, int count, String detail);

    /** One call per field of GetList: ID, Name, Type, Hidden and DisplayName. */
    void onColumnRead(String id, String name, String type, boolean flag, String value);

    /**
     * ListColumnClient uses this as its certificate check.
     */
    void onCertificate(byte[] data, String host, String subject, String issuer, boolean[] accepted);

    void onFieldInfo(String name, String type, String value, String description, String extra);

    void onFieldDetail(String name, String type, String value, String description, int size);

    void onFieldError(int code, String message);

    void onMessage(String message);

    void onProperty(String name, String value);

    void onFieldProperty(String name, String type, String value, String description);
}
