package SeldaLor;

/**
 * Reads the body of a service's answer into the context: feeds, entries, metadata, service
 * documents or links. With addHeaders, the rows carry the response headers as header:* values.
 */
public abstract class ResponseListener {
    protected Context context;
    protected boolean addHeaders;
    protected HttpResponse response;
    protected String url;
    /**
     * Stays utf-8 when setCharset gets null or empty.
     */
    protected String charset = "utf-8";
    protected String contentType = "";

    protected ResponseListener(Context context) {
        this.context = context;
    }

    public void setAddHeaders(boolean addHeaders) { this.addHeaders = addHeaders; }

    public void setResponse(HttpResponse response) { this.response = response; }

    public void setUrl(String url) { this.url = url; }

    public String getUrl() { return url; }

    public void setCharset(String charset) {
        if (!PlatformUtil.isEmpty(charset)) {
            this.charset = charset;
        }
    }

    /**
     * Null is kept as "", so callers can test the text without a null check.
     */
    public void setContentType(String contentType) { this.contentType = contentType == null ? "" : contentType; }

    /** Reads the body of the answer. */
    public abstract void parse(String body) throws InfoException;

    /** Writes the response headers to the output row (when addHeaders is set). */
    protected void writeHeaders() {
        // Without a response there are no header columns even with addHeaders. Content-Type
        // becomes header:Content-Type.
        if (addHeaders && response != null) {
            for (java.util.Map.Entry<String, String> h : response.getHeaders().entrySet()) {
                context.setValue("header:" + h.getKey(), h.getValue());
            }
        }
    }
}
