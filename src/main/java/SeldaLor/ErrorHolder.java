package SeldaLor;

/**
 * Hands the body of a successful response to its reader and keeps the error the reading gives,
 * so that the caller raises it once the connection is closed. With a required header, an answer
 * without it is an error.
 */
public class ErrorHolder implements ResponseVisitor {
    public InfoException error;
    private final ResponseListener listener;
    private final String requireHeader;
    private String charset;

    public ErrorHolder(ResponseListener listener, HttpResponse response, String requireHeader) {
        this.listener = listener;
        this.requireHeader = requireHeader;
        // Registers this object, so the response hands its body to visit.
        response.setVisitor(this);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void visit(HttpResponse response, byte[] body) {
        try {
            // The header is looked up by its lower-case name, so only lower-case keys in the map
            // match.
            if (!PlatformUtil.isEmpty(requireHeader) && !response.getHeaders().containsKey(requireHeader.toLowerCase())) {
                throw new InvalidRequestException("The answer has no " + requireHeader + " header.");
            }
            listener.setCharset(charset);
            listener.setContentType(response.getContentType());
            // A URL the listener already has is kept; the request's URL only fills a missing one.
            if (listener.getUrl() == null) {
                listener.setUrl(response.getRequest().getUrl());
            }
            listener.parse(response.getText(charset));
        } catch (InfoException e) {
            error = e;
        } catch (RuntimeException e) {
            // Other runtime failures of the reader are wrapped under the OData tag, so the caller
            // sees one exception type.
            error = new InfoException("OData", ErrorFactory.describe(e), e);
        }
    }
}
