package SeldaLor;

/**
 * A source column and the name it has in the cache table.
 */
public class ColumnMapping {
	private final String sourceName;
	private final String cacheName;

	public ColumnMapping(String sourceName, String cacheName) {
		this.sourceName = sourceName;
		this.cacheName = cacheName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getCacheName() {
		return cacheName;
	}
}
