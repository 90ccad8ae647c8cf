package SeldaLor;

import java.util.Hashtable;

/**
 * Reads logical decoding changes from a PostgreSQL replication slot, supporting only the
 * test_decoding and wal2json plugins. Per-table xid ranges are cached until release() is called
 * for that table.
 */
class PgsqlCdcConnector implements CdcSource
{
	public static final String xidColumn = "xid";
	/**
	 * Marker stored as both begin and end xid when the slot holds no pending changes;
	 * compareCheckpoint() treats it as "no change".
	 */
	public static final String noXid = "-1";
	
	private DataSource connection;
	private String slotName;
	private SharePointService context;
	private String plugin;
	/**
	 * Keyed by buildCacheKey(), so names differing only in case share one entry.
	 */
	private Hashtable cdcInfoCache = new Hashtable();
	
	public PgsqlCdcConnector(DataSource connection, String slotName, SharePointService context)
	{
		// Cache the parameters
		this.connection = connection;
		this.slotName = slotName;
		this.context = context;
	}
	
	// Retrieve CDC information for the table
	public CdcInfo getCdcInfo(String database, String schema, String table) throws Exception
	{
		Table records = null;
		QueryCommand query = null;
		String sql;
		String key;
		Connection cnx = null;
	  
		// Check the property
		if (PlatformUtil.isEmpty(this.slotName))
			throw new InfoException("[PGSQL CDC]", "The 'LogicalReplicationSlot' property cannot be empty");
		
		// Cache the decoding plugin information
		if (this.plugin == null)
		{
			// Looked up once per instance; after the first success the slot's plugin is never
			// re-read, even if the slot is dropped and recreated.
			try
			{
				// Extract the plugin information of the slot
				sql = "select plugin from pg_replication_slots where slot_name = '" + escapeLiteral(this.slotName) + "'";
		      
				// Run the query
				query = new QueryCommand(TextCodec.encode(sql), 1);
				cnx = this.connection.openConnection(query);
				records = this.connection.fetch(cnx, null, 8);

				// Get the plugin information
				if (records.hasRows())
					this.plugin = (String)records.getValue(0);
			}
			catch (Exception ex)
			{
				throw new InfoException("[PGSQL CDC]", "Failed to get the plugin, error: " + PlatformUtil.getErrorMessage(ex), ex);
			}
			finally
			{
				// Clean up resource
				if (records != null)
				{
					try { records.close(); } catch (Exception ex) { }			
				}
				if (cnx != null)
				{
					try { cnx.close(); } catch (Exception ex) { }			
				}					
			}
		}
	  
		// Ensure the plugin was specified
		if (PlatformUtil.isEmpty(this.plugin))
			throw new InfoException("[PGSQL CDC]", "The decoding plugin of slot cannot be empty");
		else if (!(PlatformUtil.isEqual(this.plugin, "test_decoding") || PlatformUtil.isEqual(this.plugin, "wal2json")))
			throw new InfoException("[PGSQL CDC]", "Unsupported decoding plugin: " + this.plugin);
	
		// Check if the CDC cache info is already available
		key = buildCacheKey(database, schema, table);
		// The range is computed once and reused until release() removes it, so changes arriving
		// later do not move begin or end xid until then.
		if (!this.cdcInfoCache.containsKey(key))
		{
			// Create a new information
			CdcInfo info = new CdcInfo();
			info.schema = schema;
			info.table = table;
			
			// Extract the begin xid of the slot
			try
			{
				// Extract the first change xid information of the slot
				sql = "select xid from pg_logical_slot_peek_changes('" + escapeLiteral(this.slotName) + "', NULL, NULL) limit 1";
		      
				// Run the query
				query = new QueryCommand(TextCodec.encode(sql), 1);
				// The peek functions only read; the slot position is not advanced, so the same
				// changes are seen again on the next call.
				cnx = this.connection.openConnection(query);
				records = this.connection.fetch(cnx, null, 8);
				  
				// Get the begin xid
				if (records.hasRows())
					info.beginXid = (String)records.getValue(0);
			}
			catch (Exception ex)
			{
				throw new InfoException("[PGSQL CDC]", "Failed to get the CDC info, error: " + PlatformUtil.getErrorMessage(ex), ex);
			}
			finally
			{
				// Clean up resource
				if (records != null)
				{
					try { records.close(); } catch (Exception ex) { }			
				}
				if (cnx != null)
				{
					try { cnx.close(); } catch (Exception ex) { }			
				}					
			}
		  
			// Get the end xid of the slot
			try
			{
				// An empty slot skips the second query and sets both ends to noXid, so callers
				// never see a null end with a non-empty begin.
				if (!PlatformUtil.isEmpty(info.beginXid))
				{
					// Extract the last xid information of the slot
					sql = "select xid from pg_logical_slot_peek_changes('" + escapeLiteral(this.slotName) + "', NULL, NULL) order by lsn desc limit 1";
					  
					// Query the result
					query = new QueryCommand(TextCodec.encode(sql), 1);
					cnx = this.connection.openConnection(query);
					records = this.connection.fetch(cnx, null, 8);
	
					// Get the end xid
					if (records.hasRows())
						info.endXid = (String)records.getValue(0);				
				}
				else
					info.beginXid = info.endXid = PgsqlCdcConnector.noXid;
			}
			catch (Exception ex)
			{
				throw new InfoException("[PGSQL CDC]", "Failed to get the CDC info, error: " + PlatformUtil.getErrorMessage(ex), ex);
			}
			finally
			{
				// Clean up resource
				if (records != null)
				{
					try { records.close(); } catch (Exception ex) { }			
				}
				if (cnx != null)
				{
					try { cnx.close(); } catch (Exception ex) { }			
				}					
			}
			// Logged at level 5 for every cache miss, which is once per table per release cycle.
			this.log("Query CDC information completed. Begin xid: " + info.beginXid + ", End xid: " + info.endXid, 5);
			
			// Cache the CDC info
			this.cdcInfoCache.put(key, info);
		}
				
		// Return back the info
		return (CdcInfo)this.cdcInfoCache.get(key);
	}
	
	// Nothing to initialize
	@Override
	public void init(Object properties, Object checkpoint) throws Exception
	{
	}
	
	// Get the min begin xid for reading CDC changes
	@Override
	public String getBeginXid(String database, String schema, String table) throws Exception
	{
		// Get the xid range of the slot
		CdcInfo info = this.getCdcInfo(database, schema, table);
		return info.beginXid;
	}
	
	// Get the max end xid for reading CDC changes
	@Override
	public String getEndXid(String database, String schema, String table) throws Exception
	{
		// Get the xid range of the slot
		CdcInfo info = this.getCdcInfo(database, schema, table);
		return info.endXid;
	}
	
	// Get the transaction id column name
	@Override
	public String getXidColumnName(String database, String schema, String table) throws Exception
	{
		return PgsqlCdcConnector.xidColumn;
	}
	
	// Execute the incremental replication and return back the resultset of the changes
	@Override
	public Table readChanges(Connection cnx, FilterList xids) throws Exception
	{
		// Get the columns and query information
		QualifiedName fullName = cnx.getStatement().getQuery().getFrom().getTableName();
		// Full column list of the table; the projection below is picked from it by exact name
		// match.
		Column[] columns = this.connection.getColumns(fullName.getDatabase(), fullName.getSchema(), fullName.getName());
		CdcInfo info = this.getCdcInfo(fullName.getDatabase(), fullName.getSchema(), fullName.getName());

		// Get the columns to be retrieved
		Column[] projection = null;
		CacheMap cacheTarget = cnx.getStatement().getQuery().getFrom().getColumns();
		if (cacheTarget != null && cacheTarget.size() > 0)
		{
			// A lone wildcard means all columns. A wildcard mixed with named columns is rejected
			// in the loop below.
			if (cacheTarget.size() == 1 && cacheTarget.get(0) instanceof WildcardColumn)
				projection = columns;
			else
			{
				projection = new Column[cacheTarget.size()];
				for (int i = 0; i < projection.length; i++)
				{
					// Get the target column
					CacheEntry cacheEntry = (CacheEntry)cacheTarget.get(i);
					if (cacheEntry instanceof WildcardColumn)
						throw new InfoException("[PGSQL CDC]", "Cannot support replicating both wildcard column and general columns, table: " + 
							fullName.getDisplayName());

					// Try to find the column to be extracted
					String columnName = cacheEntry.getName();
					// If no table column matches the requested name, projection[i] stays null; the
					// slot is not removed.
					for (Column column : columns)
					{
						if (PlatformUtil.isEqual(column.getName(), columnName))
						{
							// Cache the column
							projection[i] = column;
							break;
						}
					}
				}
			}
		}

		// Get the xids to be extracted
		String xid = null;
		// Without a usable filter value, no xid is set and reading starts from the oldest change
		// in the slot.
		if (xids == null || xids.size() == 0 || xids.get(0) == null || PlatformUtil.isEmpty((String)xids.get(0).getValue()))
			xid = null;
		else
			xid = (String)xids.get(0).getValue();
		
		// Read the changes of the slot
		if (info.beginXid == null || cnx == null || cnx.getStatement() == null || cnx.getStatement().getQuery() == null  || cnx.getStatement().getQuery().getFrom() == null)
			return new CdcResult(projection, columns, null, null, null);
		else
		{
			Table records = null;
			QueryCommand query = null;
			Connection innerCnx = null;
			String sql = null;
			ChangeParser parser = null;
			String lsn = null;

			// Get the lsn number of the transaction
			try
			{
				// Query the transaction
				if (xid != null)
				{
				sql = "select lsn from pg_logical_slot_peek_changes('" + escapeLiteral(this.slotName) + "', NULL, NULL) where xid='" + escapeLiteral(xid) + "' order by lsn desc limit 1";
				query = new QueryCommand(TextCodec.encode(sql), 1);
				innerCnx = this.connection.openConnection(query);
				records = this.connection.fetch(innerCnx, null, 8);

				// Get the transaction end position
				if (records.hasRows())
					lsn = (String)records.getValue(0);
				}
			}
			catch (Exception ex)
			{
				throw new InfoException("[PGSQL CDC]", "Failed to get the log lsn, error: " + PlatformUtil.getErrorMessage(ex), ex);
			}
			finally
			{
				// Clean up resource
				if (records != null)
				{
					try { records.close(); } catch (Exception ex) { }			
				}
				if (innerCnx != null)
				{
					try { innerCnx.close(); } catch (Exception ex) { }			
				}	
			}	

			// Matches the "table schema.name: " header that test_decoding writes. Names with
			// uppercase letters are double-quoted to match its output, e.g. "table
			// public.\"Orders\": ".
			String prefix = "table " + this.quoteIdentifier(fullName.getSchema()) + "." + this.quoteIdentifier(fullName.getName()) + ": ";
			if (PlatformUtil.isEqual(this.plugin, "test_decoding"))
			{
				// test_decoding uses >= so the row at the found lsn is kept; wal2json below uses
				// >, which skips it.
				if (!PlatformUtil.isEmpty(lsn))
					sql = PlatformUtil.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL) where lsn >= '{1}' and data like '{2}%'", new String[] { escapeLiteral(this.slotName), escapeLiteral(lsn), escapeLiteral(escapeLike(prefix)) });
				else
					sql = PlatformUtil.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL) where data like '{1}%'", new String[] { escapeLiteral(this.slotName), escapeLiteral(escapeLike(prefix)) });
				// The parser is given the prefix length so it can skip the header of each data
				// row.
				parser = new TestDecodingParser(prefix.length());
			}
			else if (PlatformUtil.isEqual(this.plugin, "wal2json"))
			{
				if (!PlatformUtil.isEmpty(lsn))
					sql = PlatformUtil.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}') where lsn > '{2}'", new String[] { escapeLiteral(this.slotName), escapeLiteral(fullName.getSchema() + "." + fullName.getName()), escapeLiteral(lsn) });
				else
					sql = PlatformUtil.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}')", new String[] { escapeLiteral(this.slotName), escapeLiteral(fullName.getSchema() + "." + fullName.getName()) });
				parser = new Wal2JsonParser();			
			}

			// Query the data
			try
			{
				// Fetch the changes from the connection
				query = new QueryCommand(TextCodec.encode(sql), 1);
				innerCnx = this.connection.openConnection(query);
				// Uses fetch mode 0 where the single-value lookups use 8. On success the
				// connection and rows stay open and are owned by the returned CdcResult.
				records = this.connection.fetch(innerCnx, null, 0);
			
				// Return back the result
				return new CdcResult(projection, columns, innerCnx, records, parser);
			}
			catch (Exception ex)
			{
				// Clean up resource
				if (records != null)
				{
					// Only the failure path closes here, because on success the caller owns both
					// resources.
					try { records.close(); } catch (Exception subE) { }			
				}
				if (innerCnx != null)
				{
					try { innerCnx.close(); } catch (Exception subE) { }			
				}	

				throw new InfoException("[PGSQL CDC]", "Failed to execute CDC replication, error: " + PlatformUtil.getErrorMessage(ex), ex);
			}
		}
	}
	
	// Release the resource
	@Override
	public void release(String database, String schema, String table, Object checkpoint) throws Exception
	{
		// Consume the old changes
		this.purgeOldChanges(checkpoint);
		
		// Clean up the resource
		String key = this.buildCacheKey(database, schema, table);
		// Dropping the entry makes the next getCdcInfo() query the slot again for a fresh xid
		// range.
		if (this.cdcInfoCache.containsKey(key))
			this.cdcInfoCache.remove(key);
	}
	
	// Check whether the replication is incremental
	@Override
	public boolean isIncremental()
	{
		return true;
	}
			
	// Check whether the replication is real-time
	@Override
	public boolean isRealtime()
	{
		return true;
	}
	
	// Check whether the snapshot mode is supported
	@Override
	public boolean isSnapshotSupported()
	{
		// Only incremental reads from the slot are offered; there is no initial snapshot.
		return false;
	}	

	// Compare original checkpoint with latest checkpoint
	@Override
	public int compareCheckpoint(String database, String schema, String table, Object checkpoint) throws Exception
	{
		// In case the original checkpoint is not set, return behind result
		if (checkpoint == null)
			return CheckpointResult.BEHIND;
		
		// Get the latest xid
		String latestXid = this.getEndXid(database, schema, table);
		
		// No change since the latest checkpoint
		if ((latestXid).equals(PgsqlCdcConnector.noXid))
			return CheckpointResult.EMPTY;
		// Some changes exist since the original checkpoint
		else if (!checkpoint.equals(PgsqlCdcConnector.noXid) && PlatformUtil.toNumber(latestXid, 0) - PlatformUtil.toNumber((String)checkpoint, 0) > 1)
			return CheckpointResult.BEHIND;
		// No change since the original checkpoint
		else
			return CheckpointResult.OK;
	}
	
	// Build cache key of a table
	private String buildCacheKey(String database, String schema, String table)
	{
		StringBuilder builder = new StringBuilder();
  	
		// Concatenate names
		if (!PlatformUtil.isEmpty(database))
			builder.append(database.toLowerCase()).append(".");
		if (!PlatformUtil.isEmpty(schema))
			builder.append(schema.toLowerCase()).append(".");
		builder.append(table.toLowerCase());
  	
		// Return back the result
		return builder.toString();
	}
	
	// Add quotes for the identifier when it has upper case letters
	private String quoteIdentifier(String value) throws InfoException
	{
		// Only ASCII A-Z count as uppercase; embedded double quotes are not escaped.
		boolean hasUpperLetter = false;
		
		// Examine whether the value has upper letters
		byte[] bytes = PlatformUtil.toBytes(value);
		for (byte character : bytes)
		{
			if (character >= (byte)'A' && character <= (byte)'Z')
			{
				hasUpperLetter = true;
				break;
			}
		}
	
		// Add quotes for the value if necessary
		return hasUpperLetter ? "\"" + value + "\"" : value;
	}

	// Consume the slot changes older than 5 days
	private void purgeOldChanges(Object checkpoint) throws Exception
	{
		// Skip if the checkpoint is empty
		if (checkpoint == null)
			return;
		else
		{
			String xid = (String)checkpoint;
			// An empty or noXid checkpoint means nothing was read, so nothing is consumed.
			if (xid.equals("") || xid.equals(PgsqlCdcConnector.noXid))
				return;
		}
		
		String sql = null;
		Table records = null;
		Connection cnx = null;
		String lsn = null;
	  
		// Get the lsn number of the transaction
		try
		{
  		// Get the latest lsn older than 5 days
			if (PlatformUtil.isEqual(this.plugin, "test_decoding"))
	  		sql = new StringBuilder()
				.append("SELECT lsn, xid, timestamp ")
				.append("FROM (")
				.append("SELECT lsn, xid, ")
				.append("SUBSTRING(data, 'at (\\d\\d\\d\\d-(0?[1-9]|1[0-2])-(0?[1-9]|[12][0-9]|3[01]) (00|[0-9]|1[0-9]|2[0-3]):([0-9]|[0-5][0-9]):([0-9]|[0-5][0-9]))') ")
				.append("AS timestamp FROM pg_logical_slot_peek_changes('")
				.append(escapeLiteral(this.slotName))
				.append("', NULL, NULL, 'include-timestamp', 'true') ")
				.append("WHERE data LIKE 'COMMIT%'")
				.append(") ")
				.append("AS S WHERE timestamp < (CURRENT_TIMESTAMP + INTERVAL '-5 day')::varchar ")
				.append("ORDER BY lsn desc limit 1;")
				.toString();
			else if (PlatformUtil.isEqual(this.plugin, "wal2json"))
				sql = new StringBuilder()
				.append("SELECT lsn, xid, timestamp ")
				.append("FROM (")
				.append("SELECT lsn, xid, ")
				.append(
					"SUBSTRING(data, '\"timestamp\":\"(\\d\\d\\d\\d-(0?[1-9]|1[0-2])-(0?[1-9]|[12][0-9]|3[01]) (00|[0-9]|1[0-9]|2[0-3]):([0-9]|[0-5][0-9]):([0-9]|[0-5][0-9]))') ")
				.append("AS timestamp FROM pg_logical_slot_peek_changes('")
				.append(escapeLiteral(this.slotName))
				.append("', NULL, NULL, 'include-timestamp', 'true')")
				.append(") ")
				.append("AS S WHERE timestamp < (CURRENT_TIMESTAMP + INTERVAL '-5 day')::varchar ")
				.append("ORDER BY lsn desc limit 1;")
				.toString();
	
			// Query the data
			QueryCommand query = new QueryCommand(TextCodec.encode(sql), 1);
			cnx = this.connection.openConnection(query);
			// If the plugin is neither known value, sql is null here and the failure is reported
			// through the catch below.
			records = this.connection.fetch(cnx, null, 8);
	
			// Get the latest lsn older than 5 days
			if (records.hasRows())
				lsn = (String)records.getValue(0);
		}
		catch (Exception ex)
		{
			throw new InfoException("[PGSQL CDC]", "Failed to query changes older than 5 days, error: " + PlatformUtil.getErrorMessage(ex), ex);
		}
		finally
		{
			// Clean up resource
			if (records != null)
			{
				try { records.close(); } catch (Exception ex) { }			
			}
			if (cnx != null)
			{
				try { cnx.close(); } catch (Exception ex) { }			
			}	
		}

		// Examine the lsn is existing
		if (lsn == null)
			return;
		
		// Mark the records to be consumed
		try
		{
  		// Consume the changes up to the specified lsn offset
  		sql = "select lsn from pg_logical_slot_get_changes('" + escapeLiteral(this.slotName) + "', '" + escapeLiteral(lsn) + "', NULL) order by lsn desc limit 1";
	
  		// Query the data
  		QueryCommand query = new QueryCommand(TextCodec.encode(sql), 1);
  		cnx = this.connection.openConnection(query);
  		records = this.connection.fetch(cnx, null, 8);

  		// Get the latest lsn position after the consumption
  		if (records.hasRows())
  			lsn = (String)records.getValue(0);
		}
		catch (Exception ex)
		{
			// Log exception
			this.log("Failed to consume slot changes, error: " + PlatformUtil.getErrorMessage(ex), 2);
		}
		finally
		{
			// Clean up resource
			if (records != null)
			{
				try { records.close(); } catch (Exception ex) { }			
			}
			if (cnx != null)
			{
				try { cnx.close(); } catch (Exception ex) { }			
			}	
		}
	}
	
	// Double the single quotes of a value placed in a string literal
	private static String escapeLiteral(String value)
	{
		// Doubles single quotes so values can go inside SQL string literals. This only covers
		// quoting; other characters pass through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// Escape LIKE's wildcards and its escape character so that a value is matched as written
	private static String escapeLike(String value)
	{
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	public void log(String message, int flag)
	{
		if (this.context != null && this.context.getContext() != null)
			this.context.getContext().write(flag, "[PGSQL CDC]", message);
	}
 }
