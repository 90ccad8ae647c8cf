package SeldaLor;

/**
 * The connection properties (by name, ignoring case as the context does) and the data source
 * they belong to.
 */
public class SourceProperties {
	private final DateContext context;

	public SourceProperties(DateContext context) {
		this.context = context;
	}

	/** A property's value, or null. */
	public String get(String name) {
		// Without a context every name gives null rather than failing.
		return context == null ? null : context.getProperty(name);
	}

	public DataSource getDataSource() {
		return context == null ? null : context.getDataSource();
	}
}
