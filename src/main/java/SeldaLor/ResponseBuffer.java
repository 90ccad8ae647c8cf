package SeldaLor;

import java.io.ByteArrayOutputStream;

/** Keeps bytes of a response (its head, for the error text of a failed read). */
public class ResponseBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public int size() {
        return bytes.size();
    }

    public void append(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public String toString() {
        // Decoded as UTF-8 whatever the response charset; bytes that are not valid UTF-8 become
        // replacement characters.
        return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
