package SeldaLor;

/**
 * The answer of a SharePoint service call: the HTTP status, the body and the parsed data.
 */
public class ServiceResponse {
	private final int status;
	private final String body;
	private final Object data;

	public ServiceResponse(int status, String body, Object data) {
		this.status = status;
		this.body = body;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public String getBody() {
		return body;
	}

	public Object getData() {
		return data;
	}
}
