package SeldaLor;

/**
 * The session of a connection as the engine and the system tables see it: its properties, its
 * data source, whether queries pass through to the source unchanged, and the outcome of its last
 * write (sys_identity).
 */
public interface ConnectionProperties extends QueryConfig {
	String getProperty(String name);

	DataSource getDataSource();

	BatchResult getLastResult();

	/** QueryPassthrough: every query goes to the data source as it is. */
	default boolean isQueryPassthrough() {
		return PlatformUtil.parseBoolean(getProperty("QueryPassthrough"), false);
	}
}
