package SeldaLor;

/** The events of a chunked transfer. */
public interface TransferCallback {
    void onFinished(int status);

    void onHeaders(String[] names, boolean[] result);

    void onRequest(String name, int start, int count, String value, boolean[] result);

    void onStatus(int code, boolean[] result);

    void onChunk(byte[] data, String name, long position, int length);
}
