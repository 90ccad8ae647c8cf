package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends an HttpRequest and holds what came back: the status, the headers (by lower-case name)
 * and the body. A listener (HttpListener, TransferListener or RequestHandler) is told of the
 * status, each header and each piece of the body as it is read; a visitor gets the whole body of
 * a successful response. The JDK's transport knows no PATCH or MERGE, so those verbs go as a
 * POST with an X-HTTP-Method header, which OData services honour.
 */
public class HttpResponse {
    /**
     * Bytes read per call; each chunk a listener gets is at most this long.
     */
    private static final int CHUNK = 8192;
    private final HttpRequest request;
    private byte[] body;
    private Object listener;
    private ResponseVisitor visitor;
    private int statusCode;
    private String statusText = "";
    private final Hashtable<String, String> headers = new Hashtable<>();
    private Map<String, List<String>> headerFields = new Hashtable<>();
    private byte[] data = new byte[0];
    private HttpURLConnection connection;

    public HttpResponse(HttpRequest request) {
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }

    /** The body to send; null sends none. */
    public void setBody(String text) {
        // Text bodies are sent as UTF-8.
        body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public void setBody(byte[] bytes) {
        body = bytes;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public void setVisitor(ResponseVisitor visitor) {
        this.visitor = visitor;
    }

    /** Sends with POST when a body is set, else GET; an error status is thrown. */
    public void send() throws InfoException {
        send(body == null ? "GET" : "POST");
    }

    /** Sends with the verb; a status of 400 or more is thrown with the service's error message. */
    public void send(String verb) throws InfoException {
        transfer(verb);
        // The status is checked after the body is read, so describeError can quote the service's
        // error body.
        if (statusCode >= 400) {
            throw new InfoException(String.valueOf(statusCode), describeError());
        }
        // The visitor sees only responses below 400.
        if (visitor != null) {
            visitor.visit(this, data);
        }
    }

    /** Sends (GET, or POST with a body) and returns the status, whatever it is. */
    public int execute() throws InfoException {
        // Unlike send, no status is thrown and no visitor is called.
        transfer(body == null ? "GET" : "POST");
        return statusCode;
    }

    /** GETs the request's URL, handing the body to the listener as it comes. */
    public void read() throws InfoException {
        // This goes through send, so an error status still throws.
        send("GET");
    }

    /** The error text of a failed response: status, reason and the service's own message. */
    public String describeError() {
        String text = getText(null);
        String type = getContentType() == null ? "" : getContentType().toLowerCase();
        String message = null;
        // Only a JSON or XML body is searched for the service's message.
        try {
            // The type is lower-cased first, so any type containing "json", such as
            // "application/problem+json", is read as JSON.
            if (type.contains("json") || type.contains("xml")) {
                message = ResponseParser.getErrorMessage(text, type.contains("json") ? "JSON" : "XML", "", "", ODataConstants.ERROR_MESSAGE_PATHS, ODataConstants.ERROR_CODE_PATHS, null);
            }
        } catch (InfoException e) {
            // An unreadable error body leaves no message, so reporting the error never fails.
            message = null;
        }
        // A non-JSON, non-XML body is quoted up to 500 characters. A JSON or XML body whose
        // message is not found adds nothing.
        if (PlatformUtil.isEmpty(message) && !type.contains("json") && !type.contains("xml")) {
            message = text.length() > 500 ? text.substring(0, 500) : text;
        }
        // For example "404 Not Found: Item does not exist".
        return statusCode + " " + statusText + (PlatformUtil.isEmpty(message) ? "" : ": " + message.trim());
    }

    private void transfer(String verb) throws InfoException {
        // A null verb is GET, and verbs are upper-cased.
        String method = PlatformUtil.orDefault(verb, "GET").toUpperCase();
        String wire = method;
        // Any other verb, such as PATCH or MERGE, goes as POST with X-HTTP-Method naming it.
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT") && !method.equals("DELETE") && !method.equals("HEAD") && !method.equals("OPTIONS")) {
            wire = "POST";
            request.addHeader("X-HTTP-Method", method);
        }
        // Body and headers are cleared first, so a failed send leaves none from an earlier
        // response.
        data = new byte[0];
        headers.clear();
        try {
            connection = request.open(new URL(request.getUrl()));
            connection.setRequestMethod(wire);
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
            // The handler is told before any body is written. The URL is blank when it is hidden
            // from logs.
            if (listener instanceof RequestHandler) {
                ((RequestHandler) listener).onRequest(request.isHideTag() ? "" : request.getUrl(), method, connection.getURL().getPath(), "1.1", request.describe(), body != null);
            }
            // A body is never written on a GET.
            if (body != null && !wire.equals("GET")) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            } else if (wire.equals("POST") || wire.equals("PUT")) {
                connection.setFixedLengthStreamingMode(0);
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            // getResponseCode sends the request if not yet sent and reads the status line.
            statusCode = connection.getResponseCode();
            statusText = PlatformUtil.orDefault(connection.getResponseMessage(), "");
            headerFields = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
                // The null key is the status line in HttpURLConnection's map. Repeated headers are
                // joined with ", ".
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    headers.put(e.getKey().toLowerCase(), String.join(", ", e.getValue()));
                }
            }
            // Status and headers reach the listener before any body chunk.
            fireStatus();
            // getErrorStream may return null, hence the check below.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            if (in != null) {
                // HttpURLConnection does not decode gzip itself.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                try (InputStream is = in) {
                    byte[] buf = new byte[CHUNK];
                    long offset = 0;
                    int n;
                    // read gives -1 at the end; a non-empty buffer never gets 0.
                    while ((n = is.read(buf)) > 0) {
                        // A copy per chunk, because buf is reused on the next read.
                        byte[] chunk = java.util.Arrays.copyOf(buf, n);
                        all.write(chunk);
                        // Error bodies are kept in data but not streamed to the listener.
                        if (statusCode < 400) {
                            fireChunk(offset, chunk);
                        }
                        // Offsets count decoded bytes: chunks of 8192 and 100 bytes get offsets 0
                        // and 8192.
                        offset += n;
                    }
                }
            }
            data = all.toByteArray();
            if (listener instanceof TransferListener) {
                // A 3xx status here is a redirect that was not followed; Location is passed as
                // received.
                if (statusCode >= 300 && statusCode < 400) {
                    ((TransferListener) listener).onRedirect(statusCode, headers.get("location"));
                }
                ((TransferListener) listener).onComplete(statusCode);
            }
        } catch (InfoException e) {
            // InfoException passes through unwrapped and without onError.
            throw e;
        } catch (WrappedProtocolException e) {
            fireError(e);
            // The wrapped cause is described, not the wrapper.
            throw new InfoException("HTTP", ErrorFactory.describe(e.getCause() == null ? e : e.getCause()), e);
        } catch (Exception e) {
            fireError(e);
            throw new InfoException("HTTP", ErrorFactory.describe(e), e);
        }
    }

    private void fireStatus() {
        // An object that is both an HttpListener and a TransferListener is treated as an
        // HttpListener.
        if (listener instanceof HttpListener) {
            ((HttpListener) listener).onStatus(statusCode, statusText);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ((HttpListener) listener).onHeader(h.getKey(), h.getValue());
            }
        } else if (listener instanceof TransferListener) {
            ((TransferListener) listener).onStatus(statusCode, statusText);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ((TransferListener) listener).onHeader(h.getKey(), h.getValue());
            }
        }
    }

    private void fireChunk(long offset, byte[] chunk) {
        if (listener instanceof HttpListener) {
            ((HttpListener) listener).onChunk(1, offset, chunk.length, chunk);
        } else if (listener instanceof TransferListener) {
            ((TransferListener) listener).onData(1, offset, chunk.length, chunk);
        }
    }

    private void fireError(Exception e) {
        // Only a TransferListener is told of errors. statusCode is whatever was last read.
        if (listener instanceof TransferListener) {
            ((TransferListener) listener).onError(statusCode, ErrorFactory.describe(e), "");
        }
    }

    /** Ends the connection. */
    public void close() {
        if (connection != null) {
            // Cleared so that a second close does nothing.
            connection.disconnect();
            connection = null;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    /** The response headers by lower-case name (several values joined with ", "). */
    public Hashtable<String, String> getHeaders() {
        // This is the stored table, cleared and refilled on every send.
        return headers;
    }

    /** The response headers by the names the server sent (several values joined with ", "). */
    public Hashtable<String, String> getHeaderFields() {
        // Built fresh on each call from the names as the server sent them.
        Hashtable<String, String> out = new Hashtable<>();
        for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
            if (e.getKey() != null && !e.getValue().isEmpty()) {
                out.put(e.getKey(), String.join(", ", e.getValue()));
            }
        }
        return out;
    }

    public String getContentType() {
        // Empty when the header is absent, never null.
        return PlatformUtil.orDefault(headers.get("content-type"), "");
    }

    /** The body read. */
    public byte[] getData() {
        return data;
    }

    /** The body as text in the charset (the response's own when null, else UTF-8). */
    public String getText(String charset) {
        String cs = charset;
        String type = getContentType().toLowerCase();
        // The charset comes from Content-Type: "text/xml; charset=\"utf-8\"" gives utf-8.
        if (PlatformUtil.isEmpty(cs) && type.contains("charset=")) {
            cs = type.substring(type.indexOf("charset=") + 8).split(";")[0].trim().replace("\"", "");
        }
        Charset c = StandardCharsets.UTF_8;
        try {
            if (!PlatformUtil.isEmpty(cs)) {
                // "utf8" is mapped to UTF-8. An unknown name falls back to UTF-8 instead of
                // failing.
                c = Charset.forName(cs.equalsIgnoreCase("utf8") ? "UTF-8" : cs);
            }
        } catch (Exception e) {
            c = StandardCharsets.UTF_8;
        }
        String text = new String(data, c);
        // A leading byte-order mark is dropped.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }
}
