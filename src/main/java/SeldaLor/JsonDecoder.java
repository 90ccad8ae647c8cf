/*
 * Collects fed bytes and tries a whole parse on each result call; success clears the buffer, while
 * text that stops early returns null and keeps its bytes so later feeds extend it. Any other parse
 * failure becomes an InfoException.
 */
package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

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
            // The input ended inside a value, such as an open object, so more bytes are awaited.
            return null;
        } catch (java.io.IOException e) {
            // A literal cut at the end can fail as a parse error rather than EOF: for {"a":tru the
            // error sits at offset 8, the buffer's length, and "tru" starts "true", so it waits.
            if (e instanceof com.fasterxml.jackson.core.JsonParseException
                    && ((com.fasterxml.jackson.core.JsonParseException) e).getLocation().getByteOffset() == b.length
                    && endsInPartialLiteral(b)) {
                return null;
            }
            throw new InfoException("JSON", "The answer is not JSON: " + ErrorFactory.describe(e), e);
        }
    }

    private static boolean endsInPartialLiteral(byte[] b) {
        int start = b.length;
        // Only a nonempty proper prefix counts: a complete "null", or a tail with no letters,
        // gives false.
        while (start > 0 && b[start - 1] >= 'a' && b[start - 1] <= 'z') {
            start--;
        }
        String tail = new String(b, start, b.length - start, StandardCharsets.US_ASCII);
        for (String literal : new String[] {"true", "false", "null"}) {
            if (!tail.isEmpty() && tail.length() < literal.length() && literal.startsWith(tail)) {
                return true;
            }
        }
        return false;
    }
}
