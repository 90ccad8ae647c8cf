/*
 * Lists the write operations a sink offers: typed messages, status codes, errors, named streams at
 * an offset, addressed packets and raw bytes keyed by URI.
 */
package SeldaLor;

public interface OutputSink extends Sink
{
    void writeMessage(String type, int code, String message);

    void writeStream(String name, String address, boolean binary, long offset, String data);

    void writeCode(int code);

    void writeCodeMessage(int code, String message);

    void writeErrorMessage(int code, String message);

    void writeError(int code);

    void writePacket(int type, long address, int flags, byte[] data);

    void writeBytes(final String uri, final byte[] bytes);	
    
}
