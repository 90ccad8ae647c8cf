package SeldaLor;

/** The events of one HTTP transfer, as HttpResponse fires them to a listener of this kind. */
public interface TransferListener {
    void onStatus(int statusCode, String statusText);

    void onHeader(String name, String value);

    /** A piece of the body: kind 1 is body data, offset its position, length its size. */
    void onData(int kind, long offset, int length, byte[] data);

    void onRedirect(int statusCode, String location);

    void onProgress(int percent);

    void onMessage(int code, String text);

    void onError(int code, String message, String detail);

    void onComplete(int statusCode);

    void onEvent(String eventName, int length, String eventData);

    void onEventEnd(String eventName, int length, String eventData);

    /**
     * The listener can set an element of cancel, and the caller sees the change because the array
     * is shared.
     */
    void onQuery(String name, boolean[] cancel);

    void onLog(String text);
}
