package SeldaLor;

/**
 * Reads the body of a response by visiting it: accept registers the visitor on the response,
 * detach removes it again.
 */
public abstract class VisitableBase {
    private byte[] data;

    protected abstract void accept(HttpResponse node);

    protected abstract void detach(HttpResponse node);

    public void visit(HttpResponse response, byte[] body) {
        data = body;
    }

    /** GETs the response's request (with the Accept type when given) and returns the body. */
    public byte[] readBytes(HttpResponse response, String contentType) throws InfoException {
        // Cleared first, so a body from an earlier call is never returned.
        data = null;
        if (!PlatformUtil.isEmpty(contentType)) {
            response.getRequest().setAccept(contentType);
        }
        // Registered before send so that visit receives the body.
        accept(response);
        try {
            response.send("GET");
        } finally {
            detach(response);
            response.close();
        }
        // An empty array, never null, when no body arrived.
        return data == null ? new byte[0] : data;
    }
}
