package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The response of a request as it is written: its headers and body.
 */
public class ResponseContent {
	/**
	 * Insertion order is kept; setting a name again replaces the value in its old place. Names are
	 * case-sensitive.
	 */
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final StringBuilder body = new StringBuilder();

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void write(String text) {
		body.append(text);
	}

	public String getBody() {
		return body.toString();
	}
}
