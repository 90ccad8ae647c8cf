/*
 * Posts a JSON body over HTTP and streams the decoded response into a JsonWriter through listener
 * callbacks. sendRequest builds the request from the context's connection settings, registers this
 * object as listener, sends, and closes. While the send runs, onData decodes each chunk into the
 * writer. The httpClient, decoder, jsonClient and failure fields carry state between sendRequest
 * and the callbacks. Only onData, among the listener methods, does any work.
 */
package SeldaLor;

import java.util.Hashtable;

/**
 * JsonPostClient sends a JSON request and passes the decoded response on to a JsonWriter.
 * NOTE: This class is *not* thread safe.
 */
public class JsonPostClient implements RequestHandler, TransferListener, Cursor {

	protected HttpResponse httpClient;
	private JsonWriter jsonClient;
	protected JsonDecoder decoder = new JsonDecoder();
    // Captures any exception that might come back via a callback.
	private Exception failure = null;

	public void sendRequest(Context context, String postData, String requestType, String urlSuffix, Schema schema, boolean showURL, boolean hideTag) throws InfoException {
		// Reset per-call state so a failure or decoder from an earlier request cannot affect this
		// one.
		failure = null;
		decoder = new JsonDecoder();
		jsonClient = null;
		HttpRequest request = new HttpRequest(context.getConnectionSettings());
		request.setHideTag(hideTag);
		request.setContentType("application/json");
        request.setUrl(urlSuffix);

        httpClient = new HttpResponse(request);
		httpClient.setBody(postData);
		// The listener must be registered before send, or onData never sees the response body.
		httpClient.setListener(this);

        // With showURL false, jsonClient stays null and onData drops every chunk, so the request
        // is sent but nothing is written.
        if (showURL) {
            jsonClient = new JsonWriter(context);
            jsonClient.setEnabled(true);
            jsonClient.setMode(JsonWriter.DEFAULT_MODE);
            jsonClient.setWrapped(false);
            jsonClient.setHeaderEnabled(false);

            if (schema != null) {
                jsonClient.setSchema(schema);
            }

            // begin has to run before send, because onData writes into the writer while send is
            // still running.
            jsonClient.begin(new Hashtable(), "/json", true);
        }

        // close runs even if send throws; finish and the failure check below are skipped then,
        // since the exception propagates.
        try {
            httpClient.send(requestType);
        } finally {
            httpClient.close();
        }
        if (jsonClient != null) jsonClient.finish();

        // A decode error cannot be thrown out of the callback, so onData records it and it is
        // rethrown here, after the writer is finished.
        if (failure != null) {
            throw new InvalidRequestException(failure);
        }
	}

    @Override
    public void execute(Context context) throws InfoException {
		// Request data comes from the context's postdata, requesttype and url parameters, with no
		// schema and output always written.
		sendRequest(context, context.getParameter("postdata"), context.getParameter("requesttype"), context.getParameter("url"), null, true, false);
	}

	@Override
	public void onStatus(int identifier, String url) {}
    @Override
    public void onEvent(String eventName, int lengthSE, String eventData) {}
	@Override
	public void onRedirect(int identifier, String restURLPath) {}
	@Override
	public void onProgress(int identifier) {}
	@Override
	public void onMessage(int identifier, String name) {}
	@Override
	public void onHeader(String identifier, String eventID) {}
	@Override
	public void onError(int code, String message, String detail) {}
	@Override
	public void onQuery(String identifier, boolean configurationTransactionFailed[]) {}
	@Override
	public void onRequest(String name, String method, String restURLPath, String httpVersion, String headers, boolean body) {}
	@Override
	public void onCertificate(byte[] data, String identifier, String publicKeyAlgorithm, String bitlength, boolean resource[]) {}
	@Override
	public void onLog(String identifier) {}
	@Override
	public void onComplete(int code) {}
	@Override
	public void onEventEnd(String eventName, int lengthSE, String eventData) {}

	@Override
	public void onData(int identifier, long senderIp, int blob, byte[] restURLPath) {
		// Once a failure is recorded, later chunks are ignored, so at most one decode error is
		// kept.
		if ((null == jsonClient) || (null != failure))
			return;

		// Only chunks with identifier 1 on a 200 response are decoded; a 404, for example,
		// produces no output and no error.
		if ((1 == identifier) && (200 == httpClient.getStatusCode())) {
			try {
                decoder.feed(restURLPath);
                jsonClient.write(decoder.result());
			} catch (InfoException e) {
				failure = e;
			}
		}
	}

	@Override
	public void onAuthenticate(AuthSettings identifier) {}
	@Override
	public String getDescription() {return ""; }
}
