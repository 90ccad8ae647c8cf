package SeldaLor;

import java.util.Map;
import java.util.TreeMap;

/** One S3 call: method, bucket, key, query parameters (not yet encoded), headers and body. */
public class ObjectRequest {
    String method = "GET";
    String bucket = "";
    String key = "";
    /**
     * The TreeMaps keep parameters and headers sorted by name, so URLs and signatures list them in
     * the same order.
     */
    final Map<String, String> query = new TreeMap<>();
    final Map<String, String> headers = new TreeMap<>();
    byte[] body;
}
