package SeldaLor;

import java.util.List;
import java.util.Map;

/** The status, headers and body of an S3 call. */
public class ObjectResponse {
    int status;
    /**
     * These stay empty until a call fills them, so header() returns the default.
     */
    Map<String, List<String>> headers = Map.of();
    byte[] body = new byte[0];

    /** The first value of a header (the names ignore case), or dflt when it is absent. */
    public String header(String name, String dflt) {
        List<String> v = headers.get(name);
        return v == null || v.isEmpty() ? dflt : v.get(0);
    }
}
