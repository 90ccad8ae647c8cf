package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** A response: its status code, headers (names without regard to case) and body. */
public abstract class BaseResponse {
    private int statusCode;
    /**
     * Names are compared without regard to case, so setHeader("Content-Type") and
     * getHeader("content-type") reach one entry; setting it again under another case replaces the
     * value.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private byte[] body = new byte[0];

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // A null body becomes an empty array, so getBody and getText never see null.
        this.body = body == null ? new byte[0] : body;
    }

    /** The body as UTF-8 text. */
    public String getText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** True for a 2xx status. */
    public boolean isSuccess() {
        // For example, 204 counts as success; 199 and 300 do not.
        return statusCode >= 200 && statusCode < 300;
    }
}
