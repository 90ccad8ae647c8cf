package SeldaLor;

/** Base of the query plan's objects: it keeps the object it was made from (may be null). */
public class QueryObject {
	private final Object origin;

	public QueryObject(Object origin) {
		// The origin is kept as given and may be null.
		this.origin = origin;
	}

	public Object getOrigin() {
		return origin;
	}
}
