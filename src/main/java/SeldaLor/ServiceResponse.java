package SeldaLor;

/**
 * The answer of a service call: the HTTP response and status, the body as text, the raw bytes
 * when they were read as such (ODataClient.send), and the parsed data.
 */
public class ServiceResponse {
	public HttpResponse httpResponse;
	public String body;
	public byte[] data;
	private int status;
	private Object parsed;

	public ServiceResponse() {
	}

	public ServiceResponse(int status, String body, Object data) {
		this.status = status;
		this.body = body;
		this.parsed = data;
	}

	public int getStatus() {
		// Once an HTTP response is set, its status wins over the one given to the constructor.
		return httpResponse != null ? httpResponse.getStatusCode() : status;
	}

	public String getBody() {
		return body;
	}

	public Object getData() {
		// The parsed data wins; otherwise the raw bytes, which may be null.
		return parsed != null ? parsed : data;
	}
}
