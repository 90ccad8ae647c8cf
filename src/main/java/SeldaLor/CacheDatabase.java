package SeldaLor;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The cache database of a connection, over JDBC (SQLite by default, as jdbc:sqlite:file): the
 * engine over it sends every statement through as written (QueryPassthrough), and as a
 * BulkTransfer it writes results into its tables. All values are bound as parameters.
 */
public class CacheDatabase extends ExecModel implements BulkTransfer {
	private final JdbcDataSource source;
	private final DatabaseDialect dialect;

	public CacheDatabase(String url, String driverClass) throws Exception {
		// A named driver class is loaded after the source is built; a null or empty name loads
		// nothing.
		this(new JdbcDataSource(url, propertiesFor(url)), dialectFor(url));
		if (!PlatformUtil.isNullOrEmpty(driverClass)) {
			Class.forName(driverClass);
		}
	}

	private CacheDatabase(JdbcDataSource source, DatabaseDialect dialect) {
		super(source);
		this.source = source;
		this.dialect = dialect;
		((SourceContext) getConnection()).setProperty("QueryPassthrough", "true");
	}

	/** SQLite keeps dates as text (yyyy-MM-dd HH:mm:ss.SSS), which its own client shows as they are. */
	private static Properties propertiesFor(String url) {
		Properties p = new Properties();
		// The prefix is matched as written, in this case only.
		if (url.startsWith("jdbc:sqlite:")) {
			p.setProperty("date_class", "TEXT");
		}
		return p;
	}

	/** The dialect whose name quoting the database takes: MySQL's backquotes, ANSI double quotes (Oracle, PostgreSQL), else SQLite's brackets. */
	static DatabaseDialect dialectFor(String url) throws Exception {
		// Lowercased, so "JDBC:MySQL:" picks the same dialect as "jdbc:mysql:".
		String u = url.toLowerCase();
		if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:")) {
			return DatabaseDialect.forName(DatabaseDialect.DIALECT_MYSQL);
		}
		if (u.startsWith("jdbc:oracle:") || u.startsWith("jdbc:postgresql:")) {
			return DatabaseDialect.forName(DatabaseDialect.DIALECT_ORACLE);
		}
		return DatabaseDialect.createDefault();
	}

	public JdbcDataSource getSource() {
		return source;
	}

	/** Ends the work begun on it by committing it (a rollback is asked for before), and disconnects. */
	@Override
	public void close() throws Exception {
		try {
			// Disconnects in finally, so the connection closes even when the commit throws.
			source.commitTransaction();
		} finally {
			source.disconnect();
		}
	}

	private String name(String n) throws Exception {
		return dialect.formatName(new QualifiedName(n));
	}

	/** The columns of a cache table by name (empty when there is no such table) and its key columns. */
	private List<String> columnsOf(String table, List<String> keys) throws Exception {
		DatabaseMetaData md = source.getJdbcConnection().getMetaData();
		List<String> names = new ArrayList<>();
		// The name is tried as given, then in upper and in lower case, since databases store
		// unquoted names in different cases; the first spelling that finds columns wins.
		for (String t : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
			try (ResultSet rs = md.getColumns(null, null, t, null)) {
				while (rs.next()) {
					// getColumns reads the name as a pattern, where _ and % match any character,
					// so only names equal apart from case are kept.
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
						names.add(rs.getString("COLUMN_NAME"));
					}
				}
			}
			// Keys are read only for the spelling that found the columns.
			if (!names.isEmpty()) {
				try (ResultSet rs = md.getPrimaryKeys(null, null, t)) {
					while (rs.next()) {
						keys.add(rs.getString("COLUMN_NAME"));
					}
				}
				break;
			}
		}
		return names;
	}

	private static String typeOf(Column c) {
		switch (c.getDataType()) {
		case Types.BOOLEAN:
		case Types.BIT:
			return "BOOLEAN";
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return "INTEGER";
		case Types.BIGINT:
			return "BIGINT";
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "DOUBLE PRECISION";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "DECIMAL(38,10)";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "TIMESTAMP";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return "BLOB";
		default:
			// For example, length 50 gives VARCHAR(50); a length of 0, or of 4000 and more, gives
			// TEXT.
			return c.getLength() > 0 && c.getLength() < 4000 ? "VARCHAR(" + c.getLength() + ")" : "TEXT";
		}
	}

	private int update(String sql, List<Object> values) throws Exception {
		try (PreparedStatement st = source.getJdbcConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				// JDBC parameters count from 1.
				st.setObject(i + 1, values.get(i));
			}
			return st.executeUpdate();
		}
	}

	private boolean exists(String sql, List<Object> values) throws Exception {
		try (PreparedStatement st = source.getJdbcConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				st.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	private static Object bindable(Object v) {
		// A plain java.util.Date is bound as a Timestamp, so its time of day is kept; the java.sql
		// types pass unchanged.
		if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
			return new java.sql.Timestamp(((java.util.Date) v).getTime());
		}
		return v;
	}

	/**
	 * Writes the rows into the destination table (the rows' own table when none is given). The
	 * table is created when it is missing, with the rows' key columns as its primary key (unless
	 * the options say it has none), and gets the columns it lacks. Without flag 2 its rows are
	 * removed first; with it, a row whose key is cached already is updated (conflict mode 2) or
	 * replaced (1). Mode 4 removes the rows' keys instead (or sets their deleted flag when the
	 * table has one). Rows are sent in batches of batchSize; a transactional run commits
	 * every transactionSize rows and at its end, and rolls back when it fails.
	 */
	@Override
	public ResultInfo transform(Table table, QualifiedName destination, CacheOptions options) throws Exception {
		java.sql.Connection jdbc = source.getJdbcConnection();
		try {
			ResultInfo result = write(table, destination, options);
			// a run of its own (not in a named transaction) is committed when it is done
			if (options.isTransactional && !jdbc.getAutoCommit()) {
				jdbc.commit();
			}
			return result;
		} catch (Exception e) {
			// Rolls back only a transactional run with auto-commit off; otherwise the rows already
			// written stay.
			if (options.isTransactional && !jdbc.getAutoCommit()) {
				jdbc.rollback();
			}
			throw e;
		}
	}

	private ResultInfo write(Table table, QualifiedName destination, CacheOptions options) throws Exception {
		Column[] cols = table.getColumns();
		// The destination's name comes first, then the first column's table name; having neither
		// is an error.
		String name = destination != null && !PlatformUtil.isNullOrEmpty(destination.getName()) ? destination.getName()
				: cols.length > 0 ? cols[0].getTableName() : null;
		if (PlatformUtil.isNullOrEmpty(name)) {
			throw ErrorMessages.create("CacheStatement", "The cache table has no name.");
		}
		// Checked before the cache table is touched.
		if (options.batchSize < 1) {
			throw new Exception(ErrorMessages.create("Invalid batch size: [{0}]", options.batchSize));
		}
		java.sql.Connection jdbc = source.getJdbcConnection();
		List<String> tableKeys = new ArrayList<>();
		List<String> existing = columnsOf(name, tableKeys);
		List<Integer> keys = new ArrayList<>();
		for (int i = 0; i < cols.length; i++) {
			// && binds before ||: a column marked key counts unless the cache mode is 1, and a
			// primary key column of the existing table always counts.
			if (cols[i].isKey() && options.cacheMode != 1 || tableKeys.stream().anyMatch(cols[i].getName()::equalsIgnoreCase)) {
				keys.add(i);
			}
		}
		// Mode 4 returns before any CREATE or ALTER, so removing rows never makes a table.
		if (options.cacheMode == 4) {
			return remove(table, name, cols, keys, existing);
		}
		if (existing.isEmpty()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name(name)).append(" (");
			for (int i = 0; i < cols.length; i++) {
				sql.append(i > 0 ? ", " : "").append(name(cols[i].getName())).append(' ').append(typeOf(cols[i]));
			}
			// The primary key is declared only with index flag 2; without it the key columns still
			// drive merging.
			if (!keys.isEmpty() && options.hasIndexFlag(2)) {
				sql.append(", PRIMARY KEY (");
				for (int k = 0; k < keys.size(); k++) {
					sql.append(k > 0 ? ", " : "").append(name(cols[keys.get(k)].getName()));
				}
				sql.append(')');
			}
			update(sql.append(')').toString(), List.of());
		} else {
			for (Column c : cols) {
				if (existing.stream().noneMatch(c.getName()::equalsIgnoreCase)) {
					// Columns are only added: existing columns keep their type, and none is
					// dropped.
					update("ALTER TABLE " + name(name) + " ADD COLUMN " + name(c.getName()) + " " + typeOf(c), List.of());
				}
			}
			// Without flag 2 the whole table is emptied first, so the result replaces the cached
			// rows.
			if (!options.hasFlag(2)) {
				update("DELETE FROM " + name(name), List.of());
			}
		}
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(name(name)).append(" (");
		StringBuilder marks = new StringBuilder();
		StringBuilder set = new StringBuilder();
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < cols.length; i++) {
			insert.append(i > 0 ? ", " : "").append(name(cols[i].getName()));
			marks.append(i > 0 ? ", ?" : "?");
			// Key columns are left out of SET; they are matched in WHERE.
			if (!keys.contains(i)) {
				set.append(set.length() > 0 ? ", " : "").append(name(cols[i].getName())).append(" = ?");
			}
		}
		for (int k = 0; k < keys.size(); k++) {
			where.append(k > 0 ? " AND " : "").append(name(cols[keys.get(k)].getName())).append(" = ?");
		}
		String insertSql = insert.append(") VALUES (").append(marks).append(')').toString();
		// Merging needs flag 2, at least one key column and a conflict mode other than 0;
		// otherwise every row is inserted.
		boolean merge = options.hasFlag(2) && !keys.isEmpty() && options.conflictMode != 0;
		int count = 0;
		int pending = 0;
		// the keys of the rows queued for insert: a later row of one of them needs them inserted first
		java.util.Set<List<Object>> queued = new java.util.HashSet<>();
		try (PreparedStatement ins = jdbc.prepareStatement(insertSql)) {
			while (table.next()) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = bindable(table.getValue(i));
				}
				boolean written = false;
				if (merge) {
					List<Object> keyValues = new ArrayList<>();
					for (int k : keys) {
						keyValues.add(row[k]);
					}
					// The key is still waiting in the batch, so the batch is sent first and the
					// lookup below sees that row. For rows A, A in one batch, the second A would
					// otherwise find nothing and be inserted again.
					if (queued.contains(keyValues)) {
						ins.executeBatch();
						pending = 0;
						queued.clear();
					}
					// Mode 1 deletes the cached row; written stays false, so the row is inserted
					// fresh.
					if (options.conflictMode == 1) {
						update("DELETE FROM " + name(name) + " WHERE " + where, keyValues);
					} else if (set.length() > 0) {
						// a value the change left out (CdcResult.UNCHANGED) keeps the cached one
						List<Object> values = new ArrayList<>();
						StringBuilder changed = new StringBuilder();
						for (int i = 0; i < row.length; i++) {
							if (!keys.contains(i) && row[i] != CdcResult.UNCHANGED) {
								changed.append(changed.length() > 0 ? ", " : "").append(name(cols[i].getName())).append(" = ?");
								values.add(row[i]);
							}
						}
						values.addAll(keyValues);
						// An UPDATE that touched a row counts as written; when every value is
						// unchanged, the row's existence decides.
						written = changed.length() > 0 ? update("UPDATE " + name(name) + " SET " + changed + " WHERE " + where, values) > 0
								: exists("SELECT 1 FROM " + name(name) + " WHERE " + where, keyValues);
					} else {
						// With only key columns there is nothing to set, so an existing row needs
						// no write.
						written = exists("SELECT 1 FROM " + name(name) + " WHERE " + where, keyValues);
					}
					// A key that was not found is queued, so a later row with the same key sends
					// the batch first.
					if (!written) {
						queued.add(keyValues);
					}
				}
				if (!written) {
					for (int i = 0; i < row.length; i++) {
						// An insert has no cached value to keep, so the unchanged marker becomes
						// null.
						ins.setObject(i + 1, row[i] == CdcResult.UNCHANGED ? null : row[i]);
					}
					ins.addBatch();
					pending++;
				}
				// count counts every row read, whether updated, skipped or inserted.
				count++;
				// Once the batch is sent its rows are in the table, so the queued keys are
				// dropped.
				if (pending >= options.batchSize) {
					ins.executeBatch();
					pending = 0;
					queued.clear();
				}
				// Commits every transactionSize rows; with 1000, after rows 1000, 2000 and so on.
				// The batch is sent first, so the commit includes it.
				if (options.isTransactional && options.transactionSize > 0 && count % options.transactionSize == 0 && !jdbc.getAutoCommit()) {
					ins.executeBatch();
					pending = 0;
					queued.clear();
					jdbc.commit();
				}
			}
			// Sends the last partial batch; the closing commit comes from transform.
			if (pending > 0) {
				ins.executeBatch();
			}
		}
		// The count is the number of rows read, not the number changed.
		return new ResultInfo(count, null);
	}

	/** Removes the rows' keys from the cache table, or flags them deleted when it has the flag column. */
	private ResultInfo remove(Table table, String name, Column[] cols, List<Integer> keys, List<String> existing) throws Exception {
		// Without key columns no row can be matched, so the removal fails rather than touching
		// every row.
		if (keys.isEmpty()) {
			throw ErrorMessages.create("CacheStatement", "The deleted rows of {0} carry no key to find them by in the cache.", name);
		}
		StringBuilder where = new StringBuilder();
		for (int k = 0; k < keys.size(); k++) {
			where.append(k > 0 ? " AND " : "").append(name(cols[keys.get(k)].getName())).append(" = ?");
		}
		// The flag column is looked up among the table's existing columns, without regard to case.
		boolean flag = existing.stream().anyMatch(CacheStatement.DELETED_FLAG_COLUMN::equalsIgnoreCase);
		String sql = flag ? "UPDATE " + name(name) + " SET " + name(CacheStatement.DELETED_FLAG_COLUMN) + " = ? WHERE " + where
				: "DELETE FROM " + name(name) + " WHERE " + where;
		int count = 0;
		while (table.next()) {
			List<Object> values = new ArrayList<>();
			if (flag) {
				// TRUE binds the SET value, so it must come before the key values of WHERE.
				values.add(Boolean.TRUE);
			}
			for (int k : keys) {
				values.add(bindable(table.getValue(k)));
			}
			// Adds the rows affected, so a key that is not cached adds 0.
			count += update(sql, values);
		}
		return new ResultInfo(count, null);
	}
}
