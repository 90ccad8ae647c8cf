package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The bridge from a server database to the SQL engine: it opens the database's connection string
 * as the program's SharePoint connection, runs statements through the engine (ExecModel) over it
 * and describes its tables and columns. A connection that is not a data source yet (the SharePoint
 * provider's engine side) still opens and describes its lists, but runs no statement.
 */
public class ColumnFactory implements AutoCloseable {
  private final String database;
  private final DataAccess engine;
  private final ConnectionContext connection;
  private Session session;

  public ColumnFactory(String database, DataAccess engine) {
    this(database, engine, null);
  }

  private ColumnFactory(String database, DataAccess engine, ConnectionContext connection) {
    this.database = database;
    this.engine = engine;
    this.connection = connection;
  }

  /**
   * Opens the connection string through the SharePoint connection and reaches the site (its
   * address and sign-in are tried by reading its lists).
   */
  public static ColumnFactory open(String database, String connectionString) throws Exception {
    // Opens with reach true, so a bad address or sign-in fails here and not on the first
    // statement.
    return open(database, connectionString, true);
  }

  /**
   * With reach false the site is read only when a statement needs it: a session's EXEC
   * GetOAuthAuthorizationURL or GetOAuthAccessToken runs before there is a token to read it with.
   */
  static ColumnFactory open(String database, String connectionString, boolean reach) throws Exception {
    ConnectionContext connection = new ConnectionContext(connectionString);
    // Only a connection that is both a DateContext and a SharePointService gets an engine. Any
    // other still lists tables and columns, but a statement on it throws.
    if (connection instanceof DateContext && connection instanceof SharePointService) {
      // The engine over the connection's data source, with the connection as its context.
      ExecModel model = new ExecModel((SharePointService) connection, ((DateContext) connection).getDataSource());
      if (reach) {
        // Connecting now reaches the site, so a bad address or sign-in fails at open.
        model.connect();
      }
      return new ColumnFactory(database, model, connection);
    }
    if (reach) {
      // Reading the list names reaches the site, so a bad address or sign-in fails at open.
      connection.getListNames();
    }
    return new ColumnFactory(database, null, connection);
  }

  public String getDatabase() {
    return database;
  }

  /** The session that runs statements here: updates record their database and inserted id in it. */
  void setSession(Session session) {
    this.session = session;
  }

  Session getSession() {
    return session;
  }

  /** The engine over the database's data source, or null when the connection is not one. */
  DataSource getSource() {
    return engine;
  }

  private DataAccess engine() throws InfoException {
    if (engine == null) {
      // Every statement on a connection without an engine ends here with a RemotingException.
      throw Messages.exception("RemotingException", "Statements on the database {0} can't run: the SharePoint connection is not a data source in this build.", database);
    }
    return engine;
  }

  /** The engine's statement for the command; the parameters are bound when it is executed. */
  public Connection prepare(Command command, ColumnList params) throws Exception {
    // The parameters are not used here; execute binds them.
    return engine().createCommand(command);
  }

  public Table execute(Connection statement, ColumnList params, int pageSize) throws Exception {
    // A null parameter list runs with an empty one.
    return engine().executeQuery(statement, params == null ? new ParamList() : params.toParams(), pageSize);
  }

  /**
   * Runs an INSERT, UPDATE, DELETE or MERGE and returns the number of rows it changed; the session
   * asks this database for LAST_INSERT_ID() next.
   */
  public int executeUpdate(Command command, ColumnList params) throws Exception {
    Table result = execute(prepare(command, params), params, 0);
    try {
      if (session != null) {
        // The session records this database so that its next LAST_INSERT_ID() is asked here.
        session.setPreparedSql(database);
      }
      // a statement's own status result (a CACHE run's) counts the rows it affected
      if (result instanceof CountTable || result instanceof SyntheticResultSet) {
        return result.getRowCount();
      }
      // Otherwise a single row with a RowsAffected column carries the count, with 0 as the
      // fallback. Any other result counts its rows.
      int affected = result.findColumn("RowsAffected", null);
      if (affected >= 0 && result.getRows().size() == 1) {
        return ValueConverter.toInt(result.getRows().get(0)[affected], 0);
      }
      return result.getRows().size();
    } finally {
      // The result is closed on every path, even when counting throws.
      result.close();
    }
  }

  /**
   * Creates a table with the columns (each named, with its value type as value) and returns it
   * empty.
   */
  public Table createTable(String tableName, ColumnList columns) throws Exception {
    // Backticks in names are doubled so each name stays one quoted identifier; a`b becomes `a``b`.
    StringBuilder sql = new StringBuilder("CREATE TABLE `").append(tableName.replace("`", "``")).append("` (");
    Table table = new Table();
    for (int i = 0; i < columns.size(); i++) {
      Column c = columns.get(i);
      // Each column's value holds its DataType, not data; the type decides both the SQL text and
      // the returned column.
      int sqlType = sqlTypeOf(c.getValue());
      sql.append(i > 0 ? ", " : "").append('`').append(c.getName().replace("`", "``")).append("` ").append(TypeNames.getTypeName(sqlType));
      table.addColumn(new Column(tableName, c.getName(), sqlType));
    }
    sql.append(')');
    // Parsed with the MySQL dialect and only the first command used; a parse error is thrown
    // before anything runs.
    Command command = Command.parse(sql.toString(), MySqlParserPlugin.getInstance())[0];
    if (command.getError() != null) {
      throw command.getError();
    }
    // The result of CREATE TABLE is closed at once; the returned table has the columns but no
    // rows.
    execute(prepare(command, null), null, 0).close();
    return table;
  }

  private static int sqlTypeOf(Object valueType) {
    if (valueType == DataType.NUMBER) {
      return Types.DOUBLE;
    }
    if (valueType == DataType.BOOLEAN) {
      return Types.BOOLEAN;
    }
    if (valueType == DataType.DATETIME) {
      return Types.TIMESTAMP;
    }
    if (valueType == DataType.DATE) {
      return Types.DATE;
    }
    if (valueType == DataType.TIME) {
      return Types.TIME;
    }
    // Any type not listed above, null included, becomes VARCHAR, and every NUMBER becomes DOUBLE.
    return valueType == DataType.BINARY ? Types.VARBINARY : Types.VARCHAR;
  }

  /** The names of the database's tables. */
  public List<String> getTableNames() throws Exception {
    List<String> names = new ArrayList<>();
    if (engine != null) {
      // With an engine the names come from its catalog with every filter null; otherwise they come
      // from the connection's lists.
      for (TableInfo t : engine.getTables(null, null, null, null)) {
        names.add(t.getName());
      }
      return names;
    }
    names.addAll(connection.getListNames());
    return names;
  }

  /** The table type SHOW FULL TABLES gives a table of the database: VIEW for a view (a list's version view), else BASE TABLE. */
  public String getTableType(String table) throws Exception {
    // Without an engine every table is a BASE TABLE, as is a name that no table has.
    for (TableInfo t : engine == null ? new TableInfo[0] : engine.getTables(null, null, null, null)) {
      if (t.getName().equalsIgnoreCase(table) && t.isView()) {
        return "VIEW";
      }
    }
    return "BASE TABLE";
  }

  /** The columns of a table of the database. */
  public Column[] getColumns(String table) throws Exception {
    if (engine != null) {
      return engine.getColumns(null, null, table);
    }
    List<Column> columns = new ArrayList<>();
    for (ParamSet c : connection.getColumns(table)) {
      // A column without DataTypeName is taken as varchar. The provider's own name is kept as the
      // type name, so getTypeName shows it.
      String typeName = PlatformUtil.orDefault(c.getValue("DataTypeName"), "varchar");
      // ColumnName is both the name and the label. When a flag is missing or unreadable, key and
      // read-only default to false and nullable to true.
      Column column = new Column(-1, "", "", table, table, c.getValue("ColumnName"), c.getValue("ColumnName"),
          TypeNames.toSqlType(typeName), 0, ValueConverter.toInt(c.getValue("Length"), 0), 0, 0, false,
          PlatformUtil.parseBoolean(c.getValue("IsKey"), false), PlatformUtil.parseBoolean(c.getValue("IsReadOnly"), false),
          PlatformUtil.parseBoolean(c.getValue("IsNullable"), true), true, true, false, null, c.getValue("Description"), null);
      column.setTypeName(typeName);
      columns.add(column);
    }
    return columns.toArray(new Column[0]);
  }

  @Override
  public void close() throws Exception {
    // Only the engine is closed here; the connection is left as it is.
    if (engine != null) {
      engine.close();
    }
  }
}
