package SeldaLor;

import java.util.Map;

/**
 * The cache settings of a table: from the statement's parameters (lower-case names) first, then
 * the connection string's properties, then the defaults (which follow the property table:
 * CacheTolerance 600 s, CacheCommandTimeout 300 s).
 * <ul>
 * <li>BatchSize (rows per batch; the connection's BatchSize counts when above 0; 1000 by default),
 * TransactionSize (CacheTransactionSize; -1, one transaction, by default), CacheCommandTimeout,
 * CacheTolerance (the cache age, s), ReplicateInterval (the sync interval);</li>
 * <li>TempTableName, TempIndex (true), CacheKey, SoftDelete, PrimaryKey (true), RowNumber,
 * ReplaceOnConflict, UpdateOnConflict (true), Disabled, ReadOnly, KeepHistory, Logging (true);</li>
 * <li>VersionColumn (Modified), RowFilter, DeletedColumn, ReplicateOption, IdentifierPattern,
 * SoftDeleteMode, ReplicateMode.</li>
 * </ul>
 */
public class TableSchema {
	public static final String DEFAULT_VERSION_COLUMN = "Modified";

	public String tempTableName;
	public boolean hasTempIndex;
	public boolean useCacheKey;
	public boolean useSoftDelete;
	public boolean hasPrimaryKey;
	public boolean hasRowNumber;
	public boolean useReplaceOnConflict;
	public boolean useUpdateOnConflict;
	public int batchSize;
	public int transactionSize;
	public int cacheTimeoutMs;
	public boolean isDisabled;
	public int cacheAge;
	public boolean isReadOnly;
	public int syncInterval;
	public boolean keepHistory;
	public boolean isLoggable;
	public String versionColumn;
	public String rowFilter;
	public String rowTimeout;
	public String replicateOption;
	public String identifierPattern;
	public String softDeleteMode;
	public String replicateMode;

	private Map<String, String> parameters;
	private Map<String, String> properties;
	private Map<String, String> defaults;

	/** The settings for a run: the connection string, the statement's parameters and further defaults (each may be null). */
	public static TableSchema load(String connectionString, Map<String, String> parameters, Map<String, String> defaults) throws Exception {
		TableSchema s = new TableSchema();
		s.parameters = parameters;
		// Connection-string names ignore case, while parameters and defaults are looked up by the
		// exact lower-case key.
		s.properties = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		s.properties.putAll(ConnectionContext.parseConnectionString(connectionString));
		s.defaults = defaults;
		// A statement BatchSize wins. Otherwise the connection's BatchSize is used when it is
		// above 0, and otherwise 1000, so a connection value of 0 gives 1000.
		String batch = s.parameter("batchsize");
		if (batch == null) {
			int given = PlatformUtil.toInt(s.property("BatchSize"), 0);
			batch = given > 0 ? String.valueOf(given) : "1000";
		}
		s.batchSize = s.toInt("BatchSize", batch);
		// The connection property read here is CacheTransactionSize, not TransactionSize. The
		// default is -1.
		s.transactionSize = s.toInt("TransactionSize", s.value("transactionsize", "CacheTransactionSize", "-1"));
		// Given in seconds and stored in milliseconds, so the default 300 becomes 300000.
		s.cacheTimeoutMs = 1000 * s.toInt("CacheCommandTimeout", s.value("cachecommandtimeout", "CacheCommandTimeout", "300"));
		// The cache age is in seconds, 600 by default.
		s.cacheAge = s.toInt("CacheTolerance", s.value("cachetolerance", "CacheTolerance", "600"));
		// 0 by default.
		s.syncInterval = s.toInt("ReplicateInterval", s.value("replicateinterval", "ReplicateInterval", "0"));
		s.tempTableName = s.value("temptablename", "TempTableName", null);
		s.hasTempIndex = s.flag("tempindex", true);
		s.useCacheKey = s.flag("cachekey", false);
		s.useSoftDelete = s.flag("softdelete", false);
		s.hasPrimaryKey = s.flag("primarykey", true);
		s.hasRowNumber = s.flag("rownumber", false);
		s.useReplaceOnConflict = s.flag("replaceonconflict", false);
		s.useUpdateOnConflict = s.flag("updateonconflict", true);
		s.isDisabled = s.flag("disabled", false);
		s.isReadOnly = s.flag("readonly", false);
		s.keepHistory = s.flag("keephistory", false);
		s.isLoggable = s.flag("logging", true);
		s.versionColumn = s.value("versioncolumn", "VersionColumn", DEFAULT_VERSION_COLUMN);
		s.rowFilter = s.value("rowfilter", "RowFilter", null);
		s.rowTimeout = s.value("deletedcolumn", "DeletedColumn", null);
		s.replicateOption = s.value("replicateoption", "ReplicateOption", null);
		s.identifierPattern = s.value("identifierpattern", "IdentifierPattern", null);
		s.softDeleteMode = s.value("softdeletemode", "SoftDeleteMode", null);
		s.replicateMode = s.value("replicatemode", "ReplicateMode", null);
		return s;
	}

	private String parameter(String key) {
		return parameters == null ? null : parameters.get(key);
	}

	private String property(String name) {
		return properties.get(name);
	}

	/**
	 * Order: statement parameter (lower-case key), then connection property, then the defaults map
	 * (lower-case key), then def.
	 */
	private String value(String key, String property, String def) {
		String v = parameter(key);
		if (v == null) {
			v = property(property);
		}
		if (v == null && defaults != null) {
			v = defaults.get(key);
		}
		return v == null ? def : v;
	}

	private boolean flag(String key, boolean def) {
		// The property name is the key with its first letter upper-case. tempindex becomes
		// Tempindex, which still finds TempIndex because properties ignore case.
		String name = key.substring(0, 1).toUpperCase() + key.substring(1);
		// When nothing sets the flag, null is passed on together with def.
		return PlatformUtil.parseBoolean(value(key, name, null), def);
	}

	private int toInt(String name, String text) throws InfoException {
		try {
			// Blanks before or after the number are allowed; any other non-number throws an
			// InfoException naming the setting.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new InfoException("CacheStatement", MessageFormatter.format("The {0} setting is not a number: [{1}]", name, text));
		}
	}
}
