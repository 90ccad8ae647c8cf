package SeldaLor;

/** Receives the status, the headers and the body chunks of a response as HttpResponse reads it. */
public interface HttpListener {
    /**
     * Called first, before the headers. Chunks follow only for a status below 400.
     */
    void onStatus(int statusCode, String statusText);

    void onHeader(String key, String value);

    /** A piece of the body; kind 1 is body data, offset is its position in the body. */
    void onChunk(int kind, long offset, int size, byte[] data);
}
