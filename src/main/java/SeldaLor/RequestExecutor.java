/*
 * Sends an HTTP request built from context parameters and streams the response into an XML
 * handler. execute configures the request, then the handler, registers itself as the listener and
 * reads the response. Body chunks go to a StreamParser, which passes characters back through
 * onCharacters to the handler. A failure caught while feeding is stored in error and reported only
 * after the response is closed; otherwise the handler is finished. Of the listener callbacks, only
 * onHeader, onChunk and onCharacters act. fetchBytes reuses the request setup and returns the raw
 * body.
 */
package SeldaLor;

import java.util.Hashtable;

public class RequestExecutor implements HttpListener, StreamListener, Cursor {
    /**
     * Set from onChunk when feeding the parser fails, and checked by execute after reading ends.
     */
    private Exception error;
    private XmlResponseHandler handler;
    private Context context;
    private StreamParser parser = null;
    /**
     * Keeps a prefix of the raw body; appending stops once it holds 2048 bytes or more.
     */
    private ResponseBuffer buffer = new ResponseBuffer();
    private HttpResponse response;

    @Override
    public void execute(Context context) throws InfoException {
        String path = context.getParameter("url");
        // Must come before configureParser, which reads this.context as set here.
        configureRequest(context, path);
        configureParser(context);
        response.setListener(this);

        try {
            response.read();
        } finally {
            // The response is closed even when read throws, and before the stored error is
            // examined.
            response.close();
        }

        if (error != null) {
            // The stored error is rethrown as an InfoException carrying only its message.
            throw new InfoException("ExecuteRequest", PlatformUtil.messageOf(error));
        } else {
            handler.finish();
        }
    }

    /**
     * Sets up only the request and parser fields, not the handler, and reads the body through
     * VisitableElement instead of the listener callbacks.
     */
    public byte[] fetchBytes(Context context, String path, String contentType) throws InfoException  {
        configureRequest(context, path);

        VisitableElement req = new VisitableElement();
        byte[] data = req.readBytes(response, contentType);
        return data;
    }

    private void configureRequest(Context context, String path) throws InfoException {
        String edition = context.getParameter("edition");
        String oauthAccessToken = context.getParameter("OAuthAccessToken");

        // For the SharepointOnline edition, a token is required unless UseSSO parses as true; a
        // missing or unparseable UseSSO counts as false.
        if (PlatformUtil.equalsIgnoreCase(edition, "SharepointOnline") && PlatformUtil.isNullOrEmpty(oauthAccessToken) && !PlatformUtil.parseBoolean(context.getParameter("UseSSO"), false)) {
            throw new InfoException("500", "Access token is required.");
        } else {
            this.context = context;
            // The parser is given this object as its listener, so decoded characters come back
            // through onCharacters.
            parser = new StreamParser("UTF8", this);

            HttpRequest request = new HttpRequest(this.context.getUri());

            // The bearer header is sent only when a token is present; with SSO and no token, no
            // Authorization header is added.
            if (!PlatformUtil.isNullOrEmpty(oauthAccessToken)) {
                request.addHeader("Authorization", "Bearer " + oauthAccessToken);
            }

            request.setPath(path);
            response = new HttpResponse(request);
        }
    }

    private void configureParser(Context context) throws InfoException {
        handler = new XmlResponseHandler(context);
        handler.setNamespaceAware(true);

        // this.context is the same object as the parameter once configureRequest has run.
        String xpath = this.context.getParameter("repeatElementXPath");
        handler.configure(new Hashtable(), xpath, true);
    }

    @Override
    public void onStatus(int statusCode, String statusText) {
    }

    @Override
    public void onTag(String element, int type, String location) {
    }

    @Override
    public void onAttribute(int type, String prefix, String value) {
    }

    @Override
    public void onComment(int kind, String comment) {
    }

    @Override
    public void onLevel(int level) {
    }

    @Override
    public void onProcessingInstruction(int prefix, String value) {
    }

    @Override
    public void onHeader(String key, String value) {
        // The header name is compared ignoring case, and the content type is passed on to the
        // handler before body chunks are parsed.
        if (PlatformUtil.equalsIgnoreCase(key, "content-type")) {
            handler.setContentType(value);
        }
    }

    @Override
    public void onFlags(String element, boolean[] flags) {
    }

    @Override
    public void onElement(String element, String prefix, String location, String namespace, String qname, boolean dup) {
    }

    @Override
    public void onData(byte[] data, String element, String prefix, String location, boolean[] flags) {
    }

    @Override
    public void onText(String value) {
    }

    @Override
    public void onCount(int total) {
    }

    @Override
    public void onEntity(String entity, int type, String value) {
    }

    @Override
    public void onChunk(int kind, long offset, int size, byte[] data) {
        // Only chunks of kind 1 are buffered and parsed; other kinds are ignored.
        if (kind == 1) {
            try {
                // Whole chunks are appended while the size is below 2048, so the buffer can grow
                // past the limit: at 2000 bytes, a 500-byte chunk brings it to 2500, and nothing
                // more is appended after that.
                if (buffer.size() < 2048) {
                    buffer.append(data);
                }

                // Every kind 1 chunk reaches the parser in full, whatever the buffer limit.
                parser.feed(data, 0, data.length);
            } catch (Exception ex) {
                // The exception is kept instead of thrown from the callback, and execute reports
                // it once reading ends.
                error = ex;
            }
        }

    }

    @Override
    public String getDescription() {
        return "ExecuteRequest";
    }

    @Override
    public String getEncoding() {
        return null;
    }

    @Override
    public void onCharacters(char[] chars, int start, int length) throws Exception {
        handler.characters(chars, start, length);
    }
}
