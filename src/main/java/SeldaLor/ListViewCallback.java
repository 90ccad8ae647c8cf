package SeldaLor;

/** The callbacks of the SharePointView client while it reads views. */
public interface ListViewCallback {
    /** One call per view of GetViewCollection: its id (Name), DisplayName, fields, Type and whether it is the default. */
    void onViewRead(String viewId, String name, String fields, String detail, boolean isDefault);

    /**
     * accepted is an array so the handler can hand back its decision on the certificate.
     */
    void onCertificate(byte[] data, String host, String subject, String issuer, boolean[] accepted);

    /**
     * Reports a failure while reading views, with its code and text.
     */
    void onViewError(int code, String message);

    void onMessage(String message);
}
