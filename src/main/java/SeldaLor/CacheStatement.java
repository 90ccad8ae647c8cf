/*
 * Runs cache-mode queries: rows are read from a source, either through a fresh statement or a
 * secondary data access, wrapped in a chain of transforming tables, and handed to a bulk transfer
 * that writes them into the cache; the caller gets back a one-row summary. The same class also
 * opens, commits and rolls back named transactions, which are kept in a static map shared by every
 * instance, and renames cache tables. Options are built lazily by reset from the table schema, and
 * setQuery clears them, so reset must run after setQuery and before validate or execute. open
 * marks the statement as executed, and close uses that mark to decide whether to drop the temp
 * table named in the options.
 */
package SeldaLor;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Statement whose execute dispatches on the parsed query kind, and whose close releases the data
 * access and temp table it acquired.
 */
public class CacheStatement extends BaseStatement {

	public static final String RECORD_MAX_TIME_COLUMN = "LAST_RECORD_MAX_TIME";
	public static final String AFFECTED_ROWS_COLUMN = "AFFECTED_ROWS";
	public static final String ERROR_CODE_COLUMN = "LAST_ERROR_CODE";
	public static final String ERROR_MESSAGE_COLUMN = "LAST_ERROR_MESSAGE";
	/**
	 * Shared by all instances and keyed by the normalized transaction id; every read and write
	 * synchronizes on the map itself, so a check and the insert or remove that follows it happen
	 * as one step.
	 */
	public static final Hashtable<String, DataAccess> openTransactions = new Hashtable<String, DataAccess>();
	public static final String DELETED_FLAG_COLUMN = "_cdatasync_deleted";
	public static final String TEMP_ROW_INDEX_COLUMN = "_cdc_temp_table_row_index";
	/**
	 * Fallback used by initOptions when the loaded schema has no temp table name; it ends up in
	 * options.schemaName.
	 */
	private static final String TEMP_TABLE_NAME = "cdata_c_temp";
	
	/**
	 * Null after setQuery until reset rebuilds it; validate, execute and close dereference it
	 * without a null check.
	 */
	public CacheOptions options;
	
	private DataAccess dataAccess;
	/**
	 * When set, source queries, column lookups and cancel go through this instead of a freshly
	 * built statement.
	 */
	private DataAccess secondaryDataAccess;
	/**
	 * Holds the data access that resolveTransaction acquires when neither a data access nor a
	 * transaction id is given; close closes it.
	 */
	private BulkTransfer bulkTransfer;
	private CacheTarget cacheTarget;
	private CacheMap<ColumnMapping> columnMappings;
	/**
	 * Column info per normalized table key, loaded once and reused by later selects on the same
	 * statement.
	 */
	private Hashtable<String, TableInfoCache> resultCache = new Hashtable<String, TableInfoCache>();
	private boolean softDelete = false;
	private boolean statementExecuted = false;
	
	public CacheStatement() {
		this(true);
	}

	/**
	 * cacheEnabled is inherited; when true, validate requires the authenticator to support feature
	 * 128.
	 */
	public CacheStatement(boolean cacheEnabled) {
		super();
		this.cacheEnabled = cacheEnabled;
	}
	
	public void setDataAccess(DataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}
	
	public void setSecondaryDataAccess(DataAccess dataAccess) {
		this.secondaryDataAccess = dataAccess;
	}
	
	public void setCacheTarget(CacheTarget cacheTarget) {
		this.cacheTarget = cacheTarget;
	}
	
	public void setColumnMappings(CacheMap<ColumnMapping> mappings) {
		this.columnMappings = mappings;
	}
	
	public void setSoftDelete(boolean softDelete) {
		this.softDelete = softDelete;
	}
	
	public boolean isSoftDelete() {
		return softDelete;
	}
	
	@Override
	public void setQuery(SqlQuery query) {
		super.setQuery(query);
		// Clearing the options makes the next reset rebuild them for the new query.
		this.options = null;
	}
	
	@Override
	public void reset() {
		super.reset();
		// initOptions returns early when options already exist, so a repeated reset on the same
		// query keeps them.
		initOptions();
	}
	
	@Override
	public void close() throws Exception {
		// Only a transfer that is also a DataAccess is closed here, which is the one acquired in
		// resolveTransaction.
		if (bulkTransfer instanceof DataAccess) {
			((DataAccess)bulkTransfer).close();
		}
		bulkTransfer = null;
		// The temp table is dropped here only once open has run; before that, execute's finally
		// block drops it instead.
		if (statementExecuted) {
			dropTempTable(this.options.tempTableName);
		}
		super.close();
	}
	
	@Override
	public Connection open() throws Exception {
		statementExecuted = true;
		return super.open();
	}
	
	@Override
	protected void validate() throws Exception {
		super.validate();
		if (cacheEnabled && !authenticator.supportsFeature(128)) {
			throw ErrorMessages.create("CacheStatement", "The provider does not allow the \"{0}\" operation.", "CACHE");
		}
		if (query == null) {
			throw ErrorMessages.create("ExecutionException", "Invalid query [{0}].", "<NULL>");
		}
		if (query.getParsed() == null) {
			throw ErrorMessages.create("ExecutionException", "Invalid query [{0}].", query.getText());
		}
		ParsedQuery parsed = query.getParsed();
		BaseElement element = parsed.getElement();
		// A query with no element passes only if it is a rename or an external query.
		if (element == null) {
			if (!(parsed.isRename() || parsed.isExternal())) {
				throw ErrorMessages.create("ExecutionException", "Invalid query [{0}].", query.getText());
			}
		} else if (element instanceof DeleteElement || ((element instanceof BaseReference) &&
				((BaseReference)element).getTables().size() == 1 && !(element instanceof SubqueryElement))) {
			// DELETE queries and single-table references that are not subqueries need a batch size
			// of at least 1. A transaction size of -1 is accepted, and -2 is rejected, but only
			// when the query runs without a transaction id.
			if (options.batchSize < 1) {
				throw new Exception(ErrorMessages.create("Invalid batch size: [{0}]", options.batchSize));
			} else if (options.isTransactional && options.transactionSize < -1) {
				throw new Exception(ErrorMessages.create("Invalid transaction size: [{0}]", options.transactionSize));
			}
		} else if (!(parsed.getElement() instanceof PassthroughQuery)) {
			// Any other element passes only as a passthrough query.
			throw ErrorMessages.create("ExecutionException", "Unsupported cache query: {0}", getFormatter().format(element));
		}
	}
	
	@Override
	protected void resolveTransaction() throws Exception {
		ParsedQuery parsed = query.getParsed();
		String transactionId = parsed.getTransactionId();
		// External queries need no data access, so nothing is acquired for them.
		if (!parsed.isExternal()) {
			if (PlatformUtil.isNullOrEmpty(transactionId)) {
				if (dataAccess == null && bulkTransfer == null) {
					// This local hides the field, so the dataAccess field stays null and
					// getDataAccess and getBulkTransfer fall back to bulkTransfer. The null checks
					// mean the access is acquired and begun at most once per statement.
					DataAccess dataAccess = authenticator.acquireDataAccess(true);
					this.bulkTransfer = (BulkTransfer)dataAccess;
					dataAccess.begin();
				}
			} else {
				// With a transaction id, the data access must come from a transaction already
				// opened by a BEGIN on any statement.
				dataAccess = findTransaction(transactionId);
				if (dataAccess == null) {
					throw ErrorMessages.create("ExecutionException", "The transaction [{0}] does not exist.", transactionId);
				}
			}
		}
	}
	
	@Override
	protected Table execute() throws Exception {
		ParsedQuery parsed = prepareQuery(query.getParsed());
		BaseElement statement = parsed.getElement();
		String transactionId = parsed.getTransactionId();
		// Creates and registers a temp table only when the options have none; otherwise the name
		// is null and the finally block drops nothing.
		String tempTableName = createTempTableName();
		TraceLog.trace("Execute Cache", this.query.getText());
		try {
			// The transaction and rename checks come before the element-type checks, so those
			// query kinds never reach the select or delete paths.
			if (parsed.isBegin()) {
				return beginTransaction(transactionId);
			} else if (parsed.isCommit()) {
				return commitTransaction(transactionId);
			} else if (parsed.isRollback()) {
				return rollbackTransaction(transactionId);
			} else if (parsed.isRename()) {
				return renameTable(parsed.getTableName(), parsed.getNewName());
			} else if (statement instanceof BaseReference || parsed.getElement() instanceof PassthroughQuery) {
				return selectFromCache();
			} else if (statement instanceof DeleteElement) {
				return selectDeletedFromCache();
			} else {
				throw ErrorMessages.create("CacheStatement", "Unsupported cache query: {0}", getFormatter().format(parsed.getElement()));
			}
		} finally {
			// When open was never called, close will not drop the table, so the table created
			// above is dropped here.
			if (!statementExecuted) {
				dropTempTable(tempTableName);
			}
		}
	}
	
	@Override
	protected Table processResult(Table table) throws Exception {
		long rowCount = table.getRowCount();
		if (query.getParsed() != null) {
			// Parsed queries log the row count as the cache summary; unparsed ones log only when
			// tracing is on.
			authenticator.log(MessageFormatter.format("Cache: {0} rows inserted or updated.", rowCount), 1, "META", "Cache ");
		} else if (authenticator.isTracing()) {
			EntityParser.logRowsAffected(authenticator, query, fetchSize, rowCount, timer);
		}
		Table result = super.processResult(table);
		// The final result is stored in the cache manager under this statement's cache key.
		authenticator.getCacheManager().putResult(this.getCacheKey(), query, result);
		return result;
	}
	
	public void cancel() throws Exception {
		// Without a secondary access the base cancel is used; with one, cancel needs the
		// connection that executeOnSource or renameTable stored, and does nothing before that.
		if (this.secondaryDataAccess == null) {
			super.cancel();
		} else if (this.connection != null) {
			this.cancelRequested = true;
			secondaryDataAccess.cancel(this.connection);
		}
	}
	
	private void initOptions() {
		// Nothing is built before an authenticator is set, and nothing is rebuilt while options
		// exist.
		if (options != null || authenticator == null) {
			return;
		} 
		TableSchema tableSchema = null;
		try {
			// Query parameters become a map with lowercase names, or null when the query has none;
			// a load failure is rethrown unchecked because this method declares no exceptions.
			tableSchema = TableSchema.load(authenticator.getConnectionString(), buildParameterMap(query.getParsed() == null ? null : query.getParsed().getParameters()), null);
		} catch (Exception ex) {
			throw new RuntimeException(PlatformUtil.toMessage(ex));
		}
		if (PlatformUtil.isNullOrEmpty(tableSchema.tempTableName)) {
			tableSchema.tempTableName = TEMP_TABLE_NAME;
		}
		ParsedQuery parsed = query.getParsed();
		// With no parsed query, an empty ParsedQuery stands in so the checks below need no null
		// test.
		if (parsed == null) {
			parsed = new ParsedQuery(null);
		}
		BaseElement statement = parsed.getElement();
		options = new CacheOptions();
		// cacheMode is 3 for SELECT and passthrough, 4 for DELETE, 0 for anything else, and 1 when
		// the query disables the primary key, whatever its kind. selectFromCache reads modes 0 and
		// 1 with a fetch size of 2.
		if (!parsed.isNoPrimary()) {
			if (statement instanceof SelectElement || statement instanceof PassthroughQuery) {
				options.cacheMode = 3;
			} else if (statement instanceof DeleteElement) {
				options.cacheMode = 4;
			} else {
				options.cacheMode = 0;
			}
		} else {
			options.cacheMode = 1;
		}
		// For example, a non-truncating query on a schema with a temp index and a cache key ends
		// with 58 | 1 = 59.
		if (!parsed.isTruncating() && tableSchema.hasTempIndex) {
			options.cacheFlags = 58;
		} else {
			options.cacheFlags = 0;
		}
		if (parsed.isDeleteFlagged() || tableSchema.useCacheKey) {
			options.cacheFlags |= 1;
		}
		options.indexFlags = 0;
		// The bits add up; an update on a schema with both a primary key and a row number gives 1
		// | 2 | 4 = 7.
		if (parsed.isUpdate() || tableSchema.useSoftDelete) {
			options.indexFlags |= 1;
		}
		if (tableSchema.hasPrimaryKey) {
			options.indexFlags |= 2;
		}
		if (tableSchema.hasRowNumber) {
			options.indexFlags |= 4;
		}
		// Replace takes precedence when the schema sets both replace and update on conflict.
		if (tableSchema.useReplaceOnConflict) {
			options.conflictMode = 1;
		} else if (tableSchema.useUpdateOnConflict) {
			options.conflictMode = 2;
		} else {
			options.conflictMode = 0;
		}
		options.closeOnFinish = false;
		options.batchSize = tableSchema.batchSize;
		options.transactionSize = tableSchema.transactionSize;
		options.timeoutMs = tableSchema.cacheTimeoutMs;
		options.tempTableName = null;
		options.keepSession = !tableSchema.isDisabled;
		options.cacheAge = tableSchema.cacheAge;
		// True only when the query carries no transaction id, which is also the only case where
		// validate checks the transaction size.
		options.isTransactional = PlatformUtil.isNullOrEmpty(parsed.getTransactionId());
		options.sortMode = tableSchema.isReadOnly ? 0 : 1;
		options.syncInterval = tableSchema.syncInterval;
		options.keepHistory = tableSchema.keepHistory;
		options.includeDeleted = true;
		options.schemaName = tableSchema.tempTableName;
		options.isLoggable = tableSchema.isLoggable;
		options.versionColumn = tableSchema.versionColumn;
		options.rowFilter = tableSchema.rowFilter;
		options.flagColumn = tableSchema.rowTimeout;
		options.replicateOption = tableSchema.replicateOption;
		options.rowNumberMode = tableSchema.identifierPattern;
		try {
			// 0 = not set, 1 = true, 2 = false
			options.softDeleteState = PlatformUtil.isNullOrEmpty(tableSchema.softDeleteMode) ? 0 : PlatformUtil.isTrue(tableSchema.softDeleteMode, false) ? 1 : 2;
			// Uses the same 0/1/2 mapping as softDeleteState; for example, "true" gives 1 and an
			// empty value gives 0.
			options.replicateState = PlatformUtil.isNullOrEmpty(tableSchema.replicateMode) ? 0 : PlatformUtil.isTrue(tableSchema.replicateMode, false) ? 1 : 2;
		} catch (Exception ex) {
			// unparsable values leave the remaining settings as they are
		}
	}
	
	private ParsedQuery prepareQuery(ParsedQuery parsed) throws Exception {
		RequestSetup setup = new RequestSetup();
		setup.setUserName(authenticator.getUserName());
		setup.setPassword(authenticator.getPassword());
		setup.setFlags(7);
		setup.setQuery(new SqlQuery(null, parsed, QueryType.CACHE));
		// The parsed query is returned as given.
		return parsed;
	}
	
	private Table beginTransaction(String transactionId) throws Exception {
		if (PlatformUtil.isNullOrEmpty(transactionId)) {
			throw ErrorMessages.create("ExecutionException", "Transaction Id was missing.");
		}
		// The existence check and the insert share one lock on the map, so two statements cannot
		// both open the same normalized id.
		synchronized (openTransactions) {
            String alias = PlatformUtil.normalize(transactionId);
            if (openTransactions.containsKey(alias)) {
            	throw ErrorMessages.create("ExecutionException", "Transaction [{0}] is already open.", transactionId);
            } else {
            	DataAccess transaction = authenticator.acquireDataAccess(true);
            	transaction.begin();
            	// Auto-commit is turned off so later cache writes stay pending until COMMIT or
            	// ROLLBACK.
            	transaction.setAutoCommit(false);
            	openTransactions.put(alias, transaction);
            }
		}
        if (log != null) {
            log.log(3, new StringBuilder().append("[").append(authenticator.getConnectionId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Transc").append("] ").toString(), "The transaction '" + transactionId + "' is opened.", "SQL ", "Transc");
        }
        // Transaction statements return an empty result reporting 0 affected rows.
        return new ResultSetBuilder(authenticator, null).setAffectedRows(0).build();
	}
	
	private Table commitTransaction(String transactionId) throws Exception {
		if (PlatformUtil.isNullOrEmpty(transactionId)) {
			throw ErrorMessages.create("ExecutionException", "Transaction Id was missing.");
		}
		synchronized (openTransactions) {
            String alias = PlatformUtil.normalize(transactionId);
            if (!openTransactions.containsKey(alias)) {
            	throw ErrorMessages.create("ExecutionException", "The transaction [{0}] does not exist.", transactionId);
            } else {
            	// Commit, close and remove run in that order inside the lock; if commit throws,
            	// the entry stays in the map.
            	DataAccess transaction = openTransactions.get(alias);
            	transaction.commit();
            	transaction.close();
            	openTransactions.remove(alias);
            }
		}
        if (log != null) {
            log.log(3, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Transc" + "] ", "The transaction '" + transactionId + "' is committed.", "SQL ", "Transc");
        }
        return new ResultSetBuilder(authenticator, null).setAffectedRows(0).build();
	}
	
	private Table rollbackTransaction(String transactionId) throws Exception {
		if (PlatformUtil.isNullOrEmpty(transactionId)) {
			throw ErrorMessages.create("ExecutionException", "Transaction Id was missing.");
		}
		synchronized (openTransactions) {
            String alias = PlatformUtil.normalize(transactionId);
            if (!openTransactions.containsKey(alias)) {
            	throw ErrorMessages.create("ExecutionException", "The transaction [{0}] does not exist.", transactionId);
            } else {
            	// Mirrors commit: the rollback runs first, then the connection is closed and its
            	// entry removed.
            	DataAccess transaction = openTransactions.get(alias);
            	transaction.rollback();
            	transaction.close();
            	openTransactions.remove(alias);
            }
		}
        if (log != null) {
            log.log(3, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Transc" + "] ", "The transaction '" + transactionId + "' is rollbacked.", "SQL ", "Transc");
        }
        return new ResultSetBuilder(authenticator, null).setAffectedRows(0).build();
	}
	
	private Table renameTable(QualifiedName orignlName, String newName) throws Exception {
		// Both the original table name and the new name must be non-empty before any SQL is built.
		if (orignlName == null || PlatformUtil.isNullOrEmpty(orignlName.getName()) || PlatformUtil.isNullOrEmpty(newName)) {
			throw new Exception("Cannot rename table without original name and new name");
		}
		TableTarget target = new TableTarget(new QualifiedName(newName));
		RenameStatement stmtRename = new RenameStatement(null);
		stmtRename.setTarget(target);
		stmtRename.setSource(orignlName);
		// The RENAME SQL is rendered in the dialect of the cache database URL, not the source's.
		DatabaseDialect dialect = CacheDatabase.dialectFor(authenticator.getCacheUrl());
		dialect.setBuilder(stmtRename);
		ExecuteRequest request = new ExecuteRequest(SqlQuery.fromText(dialect.toSql()), 1, null, null);
		if (log != null) {
	        log.log(4, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "EXEC" + "|" + "Orignl" + "] ",
	        			"Executing SQL: '" + request.getQuery().getText() + "'.",
	        			"EXEC", "Orignl");
		}
		try {
			// The prepared connection is kept in the field so cancel can reach it, and it runs on
			// the transaction's data access or on the acquired transfer.
			this.connection = getDataAccess().prepare(request);
			Table table = getDataAccess().execute(this.connection, new ResultFormat(), 0);
			if (log != null) {
                log.log(3, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "EXEC" + "|" + "Orignl" + "] ",
                			"Executed SQL: '" + request.getQuery().getText() + "'.",
                			"EXEC", "Orignl");
			}
			return table;
		}catch (Exception ex) {
			if (log != null) {
                log.log(1, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Transc" + "] ", "Error: " + PlatformUtil.toMessage(ex), "SQL ", "Transc");
			}
			throw ex;
		}
	}
	
	private Table executeOnSource(String sql, ResultFormat resultFormat, int fetchSize, boolean isText) throws Exception {
		// Without a secondary access, passthrough text runs through a DirectStatement marked as
		// unparsed. Any other SQL is rebuilt by StatementBuilder, and fetchable statements are
		// switched to mode 1.
		if (this.secondaryDataAccess == null) {
			BaseStatement statement = null;
			if (isText) {
				statement = new DirectStatement();
				statement.setAuthenticator(authenticator);
				statement.setQuery(new SqlQuery(sql, null, QueryType.UNPARSED));
				statement.setFlags(1);
				statement.reset();
			} else {
				statement = new StatementBuilder().build(authenticator, 1, sql);
				if (statement instanceof FetchableStatement) {
					((FetchableStatement)statement).setMode(1);
				}
			}
			// The new statement inherits this statement's execution options before its page size
			// is overridden.
			statement.setOptions(getExecutionOptions());
			// a fetch size (the page size the rows are read in), not a limit on them
			statement.getExecutionOptions().setPageSize(fetchSize);
			return statement.executeQuery(resultFormat);
		} else {
			if (isText) {
				// The connection is stored in the field so cancel can interrupt the query through
				// the secondary access.
				this.connection = secondaryDataAccess.prepare(new ExecuteRequest(new SqlQuery(sql, null, QueryType.UNPARSED), 1));
			} else {
				this.connection = secondaryDataAccess.prepare(new ExecuteRequest(SqlQuery.fromText(sql), 1));
			}
			this.connection.setOptions(this.getExecutionOptions());
			// Soft delete on an extended access runs through its executor, which is given no fetch
			// size.
			if (!(softDelete && secondaryDataAccess instanceof ExtendedDataAccess)) {
				return secondaryDataAccess.execute(this.connection, resultFormat, fetchSize);
			} else {
				DataAccessExecutor executor = ((ExtendedDataAccess)secondaryDataAccess).getExecutor();
				return executor.execute(connection, resultFormat);
			}
		}
	}
	
	private Table selectFromCache() throws Exception {
		long startTime = System.currentTimeMillis();
		BulkTransfer transfer = getBulkTransfer();
		ParsedQuery parsed = query.getParsed();
		int fetchSize = this.fetchSize;
		CacheTarget target = null;
		boolean isText = false;
		Table result = null;
		ColumnCache columnCache = null;
		boolean cacheTableColumn = options.hasFlag(1);
		BaseElement statement = parsed.getElement();
		boolean manualSelect = false;
		String text = null;
		if (statement instanceof SelectElement) {
			if (options.cacheMode <= 1) {
				fetchSize = 2;
			}
			// Because && binds tighter than ||, a table alias alone makes this a manual select
			// even when the select list is empty.
			manualSelect = ((SelectElement)statement).getSelectList() != null && 
					((SelectElement)statement).getSelectList().size() != 0 || statement.getTable().getAlias() != null ? true : false;
			// Column info is needed only when cache flag bit 1 is set and the select has neither a
			// select list nor an alias.
			if (cacheTableColumn && !manualSelect) {
				QualifiedName tableName = statement.getTable();
				String key = PlatformUtil.normalizeKey(tableName.getKey());
				if (!resultCache.containsKey(key)) {
					if (this.secondaryDataAccess == null) {
						resultCache.put(key, new TableInfoCache(authenticator.findTable(tableName.getCatalog(), tableName.getSchema(), tableName.getName())));
					} else {
						resultCache.put(key, new TableInfoCache(
							secondaryDataAccess.getColumns(tableName.getCatalog(), tableName.getSchema(), tableName.getName())));
					}
				}
				columnCache = resultCache.get(key);
			}
			// The SELECT is rendered again through the default dialect, with the authenticator's
			// builder nodes added first.
			DatabaseDialect dialect = DatabaseDialect.createDefault();
			dialect.appendNodes(authenticator.getBuilder());
			dialect.append(statement);
			text = dialect.toSql();
		} else {
			// Passthrough text is sent exactly as written and marked as unparsed.
			text =  ((PassthroughQuery)statement).getText();
			isText = true;
		}
		
        Table table = executeOnSource(text, this.resultFormat, fetchSize, isText);

        long endTime = System.currentTimeMillis();
		if (log != null) {
			log.log(2, "[" +authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Cache " + "] ",
							"Retrieving the live ResultSet is finished. Elapsed time: " + (endTime - startTime) + "ms", "SQL ", "Cache ");
		}
		
		result = new ResultWrapper(table);
		// Each wrapper wraps the previous table. The innermost is the column update, followed by
		// the cache write, the delete flag, the limit, and finally the transform, which the
		// transfer reads.
		if (cacheTableColumn || options.syncInterval > 0 || (columnMappings != null && columnMappings.size() > 0)) {
			// A frozen, empty options set drops the column info before the update wrapper is
			// built.
			if (options.isFrozen && options.isEmpty) {
				columnCache = null;
			}
			result = new CacheUpdateTable(result, columnCache, columnMappings, this.options, manualSelect);
		}
		target = buildCacheTarget(transfer);
		if (target != null) {
			result = new CacheWriteTable(target, new SqlQuery(text, statement, QueryType.SELECT), result);
		}
		// With replicated soft delete and soft delete on, SoftDeleteTable is added only for
		// frozen, empty options; with soft delete off, a delete flag column is added. Without
		// replication, only the "SoftDelete" replicate option adds that column.
		if (options.replicateSoftDelete) {
			if (softDelete) {
				if (options.isFrozen && options.isEmpty) {
					result = new SoftDeleteTable(result);
				}
				if (log != null) {
					log.log(2, "[" +authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Cache " + "] ",
		        			"Change data capture is always employing the soft_delete mechanism whatever the ReplicateOption is set to",
		        			"SQL ", "Cache ");					
				}
			} else{
				result = new DeleteFlagTable(result);
			}
		} else if (PlatformUtil.isEqual(options.replicateOption, "SoftDelete")) {
			result = new DeleteFlagTable(result);
		}
		long transformEndTime = System.currentTimeMillis();
		if (log != null) {
			log.log(2, "[" +authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Cache " + "] ",
					"Transforming ResultSet is finished. Elapsed time: " + (transformEndTime - endTime) + "ms", "SQL ", "Cache ");
		}
		try {
			// A positive row limit from the authenticator caps the rows that reach the cache.
			if (authenticator.rowLimit > 0) {
				result = new LimitTable(result, authenticator.rowLimit);
			}
			result = new ResultTransformTable(result, options, softDelete);
			// The transfer writes the rows into the cache table, and the transform's column names
			// become the value of the summary's first column.
			return buildResultSet(transfer.transform(result, parsed.getTableName(), options), authenticator, ((ResultTransformTable)result).getColumnNames());
		} catch (Exception ex) {
			if (log != null) {
				log.log(0, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "META" + "|" + "Cache " + "] ", "Cache failed: " + PlatformUtil.toMessage(ex), "META", "Cache ");
			}
			throw ex;
		} finally {
			// Close errors are swallowed so they do not replace the returned result or the
			// exception already thrown.
			try {
				if (result != null) {
					result.close();
				}
			} catch (Exception ex) { }
			endTime = System.currentTimeMillis();
			if (log != null) {
				log.log(2, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Cache " + "] ", "Caching is finished. Elapsed time: " + (endTime - startTime) + "ms", "SQL ", "Cache ");
	        }
		}
	}
	
	public Table selectDeletedFromCache() throws Exception {
		ParsedQuery parsed = query.getParsed();
		Column[] schema = null;
		try {
			QualifiedName tableName = parsed.getTableName();
			// Any failure reading the destination columns is treated the same as a missing table.
			schema = getDataAccess().getColumns(tableName.getCatalog(), tableName.getSchema(), tableName.getName());
		} catch (Exception ex) {
			schema = null;
		}
		// The delete query runs only when the destination table has columns; otherwise an empty
		// summary is returned without contacting the source.
		if (schema != null && schema.length != 0) {
			BulkTransfer transfer = getBulkTransfer();
			DeleteElement statement = (DeleteElement)parsed.getElement();
			DatabaseDialect dialect = DatabaseDialect.createDefault();
			dialect.appendNodes(authenticator.getBuilder());
			dialect.append((BaseElement)statement);
			// This path uses the statement's own fetch size, which is not reduced to 2 as in
			// selectFromCache.
			Table table = executeOnSource(dialect.toSql(), this.resultFormat, this.fetchSize, false);
			try {
				table = new ResultTransformTable(table, options, softDelete);
				return buildResultSet(transfer.transform(table, parsed.getTableName(), options), authenticator, ((ResultTransformTable)table).getColumnNames());
			} catch (Exception e) {
	            if (log != null) {
	                log.log(0, "[" + authenticator.getConnectionId() + "|Q-Id]\t[" + "META" + "|" + "Cache " + "] ", 
	                		"Delete from Cache failed: " + PlatformUtil.toMessage(e), "META", "Cache ");
	            }
	            throw e;
	        } finally {
	        	try {
	        		if (table != null) {
	        			table.close();
	        		}
				} catch (Exception e2) { }
	        }
		} else {
            if (this.log != null) {
                log.log(2, "[" +authenticator.getConnectionId() + "|Q-Id]\t[" + "META" + "|" + "Cache " + "] ", 
                		"Skipping GetDeleted: The Destination table does not exist.", "META", "Cache ");
            }
            return buildResultSet(new ResultInfo(), authenticator, null);
        }
	}
	
	private String createTempTableName() {
		// A temp table is created only once per options set, and its name is kept so close can
		// drop it later.
		if (PlatformUtil.isNullOrEmpty(options.tempTableName)) {
			String tableName = TempTables.createTempTableName(this, Calendar.now());
			TempTables.createTable(tableName, true);
			options.tempTableName = tableName;
			return tableName;
		}
		return null;
	}
	
	private void dropTempTable(String tableName) {
		if (!PlatformUtil.isNullOrEmpty(tableName)) {
			TempTables.dropTable(tableName);
		}
	}
	
	private BulkTransfer getBulkTransfer() throws Exception {
		// A data access taken from a transaction takes precedence, but it must also implement
		// BulkTransfer. Without one, the transfer acquired in resolveTransaction is used, and
		// having neither is an error.
		if (dataAccess != null) {
			if (dataAccess instanceof BulkTransfer) {
				return (BulkTransfer)dataAccess;
			} else {
				throw new Exception("Unable to cast the DataContext to IBulkTransfer");
			}
		}
		if (bulkTransfer == null) {
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		}
		return bulkTransfer;
	}
	
	private DataAccess getDataAccess() throws Exception {
		// Uses the same precedence as getBulkTransfer: the transaction's access first, then the
		// acquired transfer when it is a DataAccess.
		if (dataAccess != null) {
			return dataAccess;
		} else if (bulkTransfer instanceof DataAccess) {
			return (DataAccess)bulkTransfer;
		} else {
			throw new Exception("Unable to cast the Transfer to IDataAccess");
		}
	}
	
	private DataAccess findTransaction(String transactionId) {
		DataAccess transaction = null;
		// Returns null both for an empty id and for an id with no open transaction.
		if (!PlatformUtil.isNullOrEmpty(transactionId)) {
			String alias = PlatformUtil.normalize(transactionId);
			synchronized (openTransactions) {
				if (openTransactions.containsKey(alias)) {
					transaction = openTransactions.get(alias);
				} else {
					return null;
				}
			}
			return transaction;
		}
		return null;
	}
	
	private CacheTarget buildCacheTarget(BulkTransfer transfer) {
		CacheTarget target = cacheTarget;
		// Session settings are skipped only when cacheAge is at most 0 and keepSession is false;
		// for example, cacheAge 0 with keepSession true still applies them.
		boolean cacheSession = options.cacheAge <= 0 && !options.keepSession ? false : true;
		boolean identifierPattern = transfer instanceof IdentifierPatternSource;
		if (cacheSession || identifierPattern) {
			CacheSettings settings = new CacheSettings();
			if (cacheSession) {
				settings.setCacheAge(options.cacheAge);
				settings.setAllowRetry(options.keepSession);
			}
			if (identifierPattern) {
				String pattern = null;
				// The identifier pattern is read from the cache's system info table. Any failure
				// is logged and leaves the pattern null, so the settings go without it.
				ExecuteRequest request = new ExecuteRequest(SqlQuery.fromText("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = 'IDENTIFIER_PATTERN'"), 
						1, null, null);
				Connection connection = null;
				Table resultSet = null;
				try {
					connection = ((IdentifierPatternSource)transfer).prepare(request);
					resultSet = ((IdentifierPatternSource)transfer).execute(connection, null, 0);
					// Only the first row's first value is used.
					if (resultSet.next()) {
						pattern = (String)resultSet.getValue(0, Types.VARCHAR);
					}
				} catch (Exception ex) {
					if (log != null) {
						log.log(3, "[" + authenticator.getConnectionId() + "|Q-Id]\t[{1}|{2}]", 
								" Unable to get the identifier pattern to normalize the column name, error: {0}",
								new String[] {PlatformUtil.toMessage(ex), "META", "Cache "}, "META", "Cache ");
					}
				} finally {
					try {
						if (resultSet != null) {
							resultSet.close();
						}
					} catch (Exception ex) { }
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (Exception ex) { }
				}
				if (!PlatformUtil.isNullOrEmpty(pattern)) {
					settings.setIdentifierPattern(pattern);
				}
			}
			// Settings are combined with a configured target when one exists, and used alone
			// otherwise.
			target = target == null ? settings : new CompositeCacheTarget(target, settings);
		}
		return target;
	}
	
	private static Table buildResultSet(ResultInfo result, ConnectionContext context, Object id) throws Exception {
		// Builds one row whose four values line up with the four columns below. When a message
		// exists, the error code is an empty string and the message holds its text; otherwise both
		// are null.
		Vector<Vector<Object>> values = new Vector<Vector<Object>>();
		Vector<Object> rowValues = new Vector<Object>();
		rowValues.add(id);
		rowValues.add(result.rowCount);
		if (result.message != null) {
			rowValues.add("");
			rowValues.add(PlatformUtil.toMessage(result.message));
		} else {
			rowValues.add(null);
			rowValues.add(null);
		}
		Column[] columns = new Column[4];
		int index = 0;
		columns[index++] = buildColumn(RECORD_MAX_TIME_COLUMN, Types.TIMESTAMP, 0);
		columns[index++] = buildColumn(AFFECTED_ROWS_COLUMN, Types.INTEGER, 0);
		columns[index++] = buildColumn(ERROR_CODE_COLUMN, Types.VARCHAR, 50);
		columns[index++] = buildColumn(ERROR_MESSAGE_COLUMN, Types.VARCHAR, 2000);
		values.add(rowValues);
		Table table = new SyntheticResultSet(context, columns, values);
		((SyntheticResultSet)table).setRowCount(result.rowCount);
		((SyntheticResultSet)table).build();
		return table;
	}
	
	private static ColumnDefinition buildColumn(String columnName, int dataType, int length) {
		// The length applies to the VARCHAR columns, and the TIMESTAMP and INTEGER columns pass 0.
		return new ColumnDefinition(-1, "", "", "", "", columnName, columnName, dataType, 0, length, 0, 0, 
				false, false, false, true, true, false, false, null, null, null);
	}
	
	private static Hashtable<String, String> buildParameterMap(CacheMap<ParameterEntry> parameters) {
		// An empty parameter list yields null instead of an empty map.
		if (parameters == null || parameters.size() <= 0) {
			return null;
		} else {
			Hashtable<String, String> result = new Hashtable<String, String>();
			for (ParameterEntry entry : parameters) {
				// Names are lowercased, so a later parameter whose name differs only in case
				// overwrites an earlier one; each value is its expression evaluated against an
				// empty string.
				result.put(entry.getName().toLowerCase(), entry.getValue().getExpression().evaluate(""));
			}
			return result;
		}
	}
}
