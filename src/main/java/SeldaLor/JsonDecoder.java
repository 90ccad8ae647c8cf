package SeldaLor;

import java.io.ByteArrayOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Decodes JSON fed in pieces: result gives the value once the bytes fed so far form a whole JSON
 * text, and null while it is still incomplete.
 */
public class JsonDecoder {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void feed(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public JsonNode result() throws InfoException {
        byte[] b = bytes.toByteArray();
        if (b.length == 0) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(b);
            bytes.reset();
            return node;
        } catch (com.fasterxml.jackson.core.io.JsonEOFException e) {
            return null;
        } catch (java.io.IOException e) {
            throw new InfoException("JSON", "The answer is not JSON: " + ErrorFactory.describe(e), e);
        }
    }
}
