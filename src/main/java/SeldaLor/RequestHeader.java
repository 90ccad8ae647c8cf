package SeldaLor;

/**
 * An HTTP header sent with the requests of a SharePoint service.
 */
public class RequestHeader {
	private final String name;
	private final String value;

	public RequestHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
