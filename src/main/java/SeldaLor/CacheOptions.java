package SeldaLor;

/**
 * How a CACHE run writes to the cache table (set by CacheStatement from the table's TableSchema
 * and the statement's flags, read by the transfer and the result layers).
 * <ul>
 * <li>cacheMode: 3 SELECT or passthrough (rows are written), 4 DELETE (rows are removed), 1 no
 * primary key, 0 anything else;</li>
 * <li>cacheFlags: 1 build the cache table's columns from the source table's, 2 keep the rows
 * already cached (no truncate: rows are merged by key), 8 stage the rows in the temp table, 16
 * merge from the temp table, 32 index the temp table;</li>
 * <li>indexFlags: 1 update rows in place (soft delete), 2 the table has a primary key, 4 a row
 * number column;</li>
 * <li>conflictMode: 1 replace, 2 update, 0 insert only.</li>
 * </ul>
 */
public class CacheOptions {
	public int cacheMode;
	public int cacheFlags;
	public int indexFlags;
	public int conflictMode;
	public boolean closeOnFinish;
	public int batchSize;
	public int transactionSize;
	public int timeoutMs;
	public String tempTableName;
	public boolean keepSession;
	public int cacheAge;
	public boolean isTransactional;
	/** 1 keeps the source's order, 0 lets the cache reorder (read-only tables). */
	public int sortMode;
	public int syncInterval;
	public boolean keepHistory;
	public boolean includeDeleted;
	public String schemaName;
	public boolean isLoggable;
	/** The column whose greatest value is the run's LAST_RECORD_MAX_TIME. */
	public String versionColumn;
	public String rowFilter;
	/** The column that marks rows deleted on the source. */
	public String flagColumn;
	public String replicateOption;
	public String rowNumberMode;
	/** 0 not set, 1 true, 2 false. */
	public int softDeleteState;
	/** 0 not set, 1 true, 2 false. */
	public int replicateState;
	public boolean replicateSoftDelete;
	public boolean isFrozen;
	public boolean isEmpty;

	public boolean hasFlag(int flag) {
		// Every bit of flag must be set: hasFlag(24) is true only when both 8 (stage) and 16
		// (merge) are set.
		return (cacheFlags & flag) == flag;
	}

	public boolean hasIndexFlag(int flag) {
		// Same rule as hasFlag: hasIndexFlag(6) needs both the primary-key bit (2) and the
		// row-number bit (4).
		return (indexFlags & flag) == flag;
	}
}
