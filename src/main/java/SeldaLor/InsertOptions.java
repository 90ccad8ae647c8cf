package SeldaLor;

/** How a single INSERT is sent: the HTTP method (POST when none is set). */
public class InsertOptions {
	private String httpMethod;

	public String getHttpMethod() {
		// An unset or empty method gives POST; a set method is upper-cased, so "put" sends PUT.
		return PlatformUtil.isEmpty(httpMethod) ? "POST" : httpMethod.toUpperCase();
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
}
