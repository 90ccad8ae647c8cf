package SeldaLor;

import java.util.Map;
import java.util.TreeMap;

/** The application's state while it answers one HTTP request: the request. */
public class ApplicationContext {
    private final Request request;

    public ApplicationContext(Request request) {
        this.request = request;
    }

    /** The request being answered, or null. */
    public Request getRequest() {
        return request;
    }

    /** An HTTP request as the application sees it: its method and headers (names without regard to case). */
    public static class Request {
        private final String method;
        /**
         * Keys ignore case: "content-type" finds "Content-Type".
         */
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public Request(String method, Map<String, String> headers) {
            this.method = method;
            if (headers != null) {
                // The entries are copied, so later changes to the map passed in do not show here;
                // a null map gives no headers.
                this.headers.putAll(headers);
            }
        }

        public String getMethod() {
            return method;
        }

        /** The header's value, or null. */
        public String getHeader(String name) {
            return headers.get(name);
        }
    }
}
