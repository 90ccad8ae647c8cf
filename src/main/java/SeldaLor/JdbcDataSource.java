package SeldaLor;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A data source over a JDBC URL (e.g. the PostgreSQL driver's jdbc:postgresql://host:port/db): it
 * runs the text of a command as written, binding the parameters by position, and reads the tables
 * and columns from the driver's metadata. It connects on first use.
 */
public class JdbcDataSource implements DataSource {
	/**
	 * Never null after construction: a null properties argument is replaced by an empty set, so
	 * the driver always gets a Properties object.
	 */
	private final String url;
	private final Properties properties;
	/**
	 * Null until the first use and again after disconnect; connect opens a new one then, or when
	 * the driver reports it closed.
	 */
	private java.sql.Connection connection;

	public JdbcDataSource(String url, Properties properties) {
		this.url = url;
		this.properties = properties == null ? new Properties() : properties;
	}

	@Override
	public void connect() throws Exception {
		// Reconnects when the driver has closed the connection, so callers never need to check it
		// first.
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, properties);
		}
	}

	@Override
	public void disconnect() throws Exception {
		if (connection != null) {
			connection.close();
			// Cleared so that the next use opens a fresh connection instead of reusing a closed
			// one.
			connection = null;
		}
	}

	/** The driver's connection (connected on first use), for callers that bind their own statements. */
	public java.sql.Connection getJdbcConnection() throws Exception {
		connect();
		return connection;
	}

	@Override
	public boolean isAutoCommit() throws Exception {
		return getJdbcConnection().getAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		getJdbcConnection().setAutoCommit(autoCommit);
	}

	/** Starts a transaction: the statements that follow are committed or rolled back together. */
	@Override
	public void beginTransaction() throws Exception {
		getJdbcConnection().setAutoCommit(false);
	}

	@Override
	public void commitTransaction() throws Exception {
		java.sql.Connection c = getJdbcConnection();
		// JDBC rejects commit and rollback in auto-commit mode, so both do nothing unless a
		// transaction was begun.
		if (!c.getAutoCommit()) {
			c.commit();
		}
	}

	@Override
	public void rollbackTransaction() throws Exception {
		java.sql.Connection c = getJdbcConnection();
		if (!c.getAutoCommit()) {
			c.rollback();
		}
	}

	/** Runs the command's SQL (a query, or a statement that changes rows); a page size above 0 is the driver's fetch size. */
	@Override
	public Table executeQuery(Connection conn, ParamList parameters, int pageSize) throws Exception {
		connect();
		try (PreparedStatement st = connection.prepareStatement(conn.getCommand().getSql())) {
			if (parameters != null) {
				// JDBC parameters are numbered from 1, so list item i binds to placeholder i + 1.
				for (int i = 0; i < parameters.size(); i++) {
					st.setObject(i + 1, parameters.get(i).getValue());
				}
			}
			if (pageSize > 0) {
				st.setFetchSize(pageSize);
			}
			// execute gives false when the first result is an update count rather than rows.
			if (!st.execute()) {
				// a statement that changes rows (or the schema): the count of rows it changed
				return new CountTable(Math.max(st.getUpdateCount(), 0));
			}
			try (ResultSet rs = st.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				Column[] columns = new Column[md.getColumnCount()];
				for (int i = 0; i < columns.length; i++) {
					// Result-set columns are 1-based too; the label is the AS name when the query
					// gives one.
					columns[i] = new Column(md.getTableName(i + 1), md.getColumnLabel(i + 1), md.getColumnType(i + 1));
				}
				Table table = new Table(columns);
				while (rs.next()) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = value(rs, i + 1);
					}
					table.addRow(row);
				}
				return table;
			}
		}
	}

	/** A value as the engine keeps it; values of the driver's own types (xid, pg_lsn, arrays, ...) as their text. */
	private static Object value(ResultSet rs, int column) throws Exception {
		Object v = rs.getObject(column);
		// These types are kept as the driver gives them; any other object is turned into its text,
		// so the engine never holds driver-specific classes.
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date
				|| v instanceof byte[]) {
			return v;
		}
		return rs.getString(column);
	}

	@Override
	public TableInfo[] getTables(String path, String catalog, String schema, String[] tableTypes) throws Exception {
		connect();
		List<TableInfo> tables = new ArrayList<>();
		// A null table-name pattern lists every table; null catalog, schema or table types do not
		// narrow the search.
		try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, null, tableTypes)) {
			while (rs.next()) {
				tables.add(new TableInfo(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
						rs.getString("TABLE_TYPE"), rs.getString("REMARKS")));
			}
		}
		return tables.toArray(new TableInfo[0]);
	}

	/** The columns of the table, in order; an error when there is no such table. */
	@Override
	public Column[] getColumns(String catalog, String schema, String table) throws Exception {
		connect();
		DatabaseMetaData md = connection.getMetaData();
		List<String> keys = new ArrayList<>();
		// The primary key columns are read first, so each column can be marked as a key while the
		// columns are read.
		try (ResultSet rs = md.getPrimaryKeys(catalog, schema, table)) {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		List<Column> columns = new ArrayList<>();
		try (ResultSet rs = md.getColumns(catalog, schema, table, null)) {
			while (rs.next()) {
				// The names are patterns to the driver: "_" matches any character, so only exact matches count.
				if (!table.equals(rs.getString("TABLE_NAME"))) {
					continue;
				}
				String name = rs.getString("COLUMN_NAME");
				int size = rs.getInt("COLUMN_SIZE");
				columns.add(new Column(rs.getInt("ORDINAL_POSITION"), rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), table,
						table, name, name, rs.getInt("DATA_TYPE"), 0, size, size, rs.getInt("DECIMAL_DIGITS"),
						"YES".equals(rs.getString("IS_AUTOINCREMENT")), keys.contains(name), false,
						rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, true, true, false, rs.getString("COLUMN_DEF"),
						rs.getString("REMARKS"), null));
			}
		}
		// Every row was dropped or none came back, so an unknown table is an error rather than an
		// empty column list.
		if (columns.isEmpty()) {
			throw ErrorFactory.create("DataSource", "The table {0} does not exist.", new QualifiedName(catalog, schema, table).getFullName());
		}
		return columns.toArray(new Column[0]);
	}
}
