package SeldaLor;

/**
 * How a request wants its response written.
 */
public class ResponseOptions {
	/** The JavaScript function a JSONP response calls. */
	public String callbackName = "callback";
}
