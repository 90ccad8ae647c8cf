package SeldaLor;

/**
 * Writes a result into a table of the cache database as the options say (see CacheOptions).
 */
public interface BulkTransfer {
	/**
	 * The outcome of the write is reported as a ResultInfo.
	 */
	ResultInfo transform(Table table, QualifiedName destination, CacheOptions options) throws Exception;
}
