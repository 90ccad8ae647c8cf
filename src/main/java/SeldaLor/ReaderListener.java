package SeldaLor;

/** The callbacks of the ListConnection client while it reads the versions of a field. */
public interface ReaderListener {
    /**
     * onStart and onEnd bracket the reading of one field's versions.
     */
    void onStart(String fieldName);

    void onIndex(int index, String nodeTypeName);

    /** One call per version read; the client's formatValue reads that version's attributes. */
    void onValueEvent(int index, String fieldName, String nodeTypeName, String value);

    /**
     * Takes a certificate as raw bytes, along with its host, subject and issuer.
     */
    void onBinary(byte[] cert, String host, String subject, String issuer, boolean[] flags);

    void onEnd(String nodeTypeName);
}
