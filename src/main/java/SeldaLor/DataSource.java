package SeldaLor;

/**
 * A source of tables the SQL engine runs statements against: it connects, answers the queries it
 * is handed (a Connection carries the parsed Command) with a Table, and describes its tables,
 * columns, keys and procedures. Sources without transactions keep the defaults: always in
 * auto-commit, and a request to leave it fails.
 */
public interface DataSource {
	void connect() throws Exception;

	void disconnect() throws Exception;

	/** Runs the connection's command with the parameters; a page size of 0 or less means no paging. */
	Table executeQuery(Connection conn, ParamList parameters, int pageSize) throws Exception;

	/** A connection of the source's own for the command, or null to let the engine supply one. */
	default Connection createCommand(Command command) throws Exception {
		// Returning null makes openConnection wrap the command in a passthrough connection.
		return null;
	}

	TableInfo[] getTables(String path, String catalog, String schema, String[] tableTypes) throws Exception;

	Column[] getColumns(String catalog, String schema, String table) throws Exception;

	default ColumnInfo[] getCatalogs() throws Exception {
		return new ColumnInfo[0];
	}

	/** The cached descriptions of the source's tables, loaded as the pull option asks. */
	default TableMeta[] loadTableInfo(String pullOption) throws Exception {
		// Lists every table with no filter, then makes one getColumns call per table, so the cost
		// grows with the table count. pullOption is not read here.
		TableInfo[] tables = getTables(null, null, null, null);
		TableMeta[] result = new TableMeta[tables.length];
		for (int i = 0; i < tables.length; i++) {
			result[i] = new TableMeta(tables[i], getColumns(tables[i].getCatalog(), tables[i].getSchema(), tables[i].getName()));
		}
		return result;
	}

	default void refreshTableInfo() throws Exception {
	}

	default PrimaryKey[] getPrimaryKeys(String path, String schema, String table) throws Exception {
		java.util.List<PrimaryKey> keys = new java.util.ArrayList<>();
		for (Column c : getColumns(path, schema, table)) {
			if (c.isKey()) {
				// Key ordinals start at 1 in column order. The key name is PK_ plus the table,
				// e.g. PK_Orders.
				keys.add(new PrimaryKey(c.getCatalog(), c.getSchema(), table, c.getName(), keys.size() + 1, "PK_" + table));
			}
		}
		return keys.toArray(new PrimaryKey[0]);
	}

	default ForeignKey[] getForeignKeys(String path, String catalog, String schema, int order) throws Exception {
		return new ForeignKey[0];
	}

	default IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return new IndexInfo[0];
	}

	default ProcedureInfo[] getProcedures(String path, String schema, String catalog) throws Exception {
		return new ProcedureInfo[0];
	}

	default ProcedureParam[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return new ProcedureParam[0];
	}

	default boolean isAutoCommit() throws Exception {
		// Matches setAutoCommit below, which only accepts staying in auto-commit.
		return true;
	}

	default void setAutoCommit(boolean autoCommit) throws Exception {
		if (!autoCommit) {
			// Turning auto-commit on is accepted and does nothing; only turning it off fails.
			throw ErrorFactory.create("DataSource", "The data source does not support transactions.");
		}
	}

	default void beginTransaction() throws Exception {
		throw ErrorFactory.create("DataSource", "The data source does not support transactions.");
	}

	default void commitTransaction() throws Exception {
		throw ErrorFactory.create("DataSource", "The data source does not support transactions.");
	}

	default void rollbackTransaction() throws Exception {
		throw ErrorFactory.create("DataSource", "The data source does not support transactions.");
	}

	default int getIsolationLevel() throws Exception {
		// Matches setIsolationLevel below, which accepts only this level.
		return java.sql.Connection.TRANSACTION_NONE;
	}

	default void setIsolationLevel(int isolationLevel) throws Exception {
		if (isolationLevel != java.sql.Connection.TRANSACTION_NONE) {
			throw ErrorFactory.create("DataSource", "The data source does not support transactions.");
		}
	}

	/** A connection for the command: the source's own, else a passthrough one carrying it. */
	default Connection openConnection(Command command) throws Exception {
		Connection conn = createCommand(command);
		return conn != null ? conn : new PassthroughConnection(null, command);
	}

	/** A connection reading the whole table: SELECT * FROM it. */
	default Connection openConnection(QualifiedName table) throws Exception {
		// The name is bracket-quoted with ] doubled, so a]b gives [a]]b]. Only the bare name is
		// used; catalog and schema are dropped.
		BaseElement select = SqlSource.fromSql("SELECT * FROM [" + table.getName().replace("]", "]]") + "]").getBaseElement();
		return openConnection(new Command(new SqlSource(select), 1));
	}

	/** The source that gives the table's rows: this one (a source that delegates names another). */
	default DataSource getProvider(QualifiedName table) throws Exception {
		return this;
	}

	/** Runs the connection's command and gives its rows: the same as fetch. */
	default Table open(Connection conn, Object parameters, int pageSize) throws Exception {
		return fetch(conn, parameters, pageSize);
	}

	/** Runs the connection's command, as executeQuery; the parameters are a ParamList or null. */
	default Table fetch(Connection conn, Object parameters, int pageSize) throws Exception {
		// Parameters that are not a ParamList fail with ClassCastException; null passes through.
		return executeQuery(conn, (ParamList) parameters, pageSize);
	}
}
