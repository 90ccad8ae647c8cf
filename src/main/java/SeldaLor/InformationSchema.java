/*
 * Serves the four INFORMATION_SCHEMA tables by building whole result tables on each query.
 * executeQuery takes the table name from the command's statement, gets the column layout from
 * getColumns, and fills rows by walking every database name of the session's catalogs, asking each
 * database's factory for its tables and columns; for ROUTINES it hands off to StoredProcedureQuery
 * instead. Its own four tables are listed by tablesOf and getTables alongside the other databases.
 */
package SeldaLor;

import java.sql.Types;
import java.util.List;

/**
 * The INFORMATION_SCHEMA database of a session, as a data source of the engine: SCHEMATA (the
 * databases the user may use), TABLES and COLUMNS (theirs, read through each database's
 * connection when asked for) and ROUTINES (their stored procedures, through StoredProcedureQuery). It reads whole tables and leaves every clause to the engine; a
 * SELECT without a table reads one row without columns.
 */
class InformationSchema implements DataSource, Evaluator {
  static final String NAME = "INFORMATION_SCHEMA";
  private final SessionCatalogs catalogs;
  private final Session session;

  /** DATABASE() and USER() in a SELECT without a table: the session's current database and user, as when asked alone. */
  static Object sessionValue(EvalContext context, String function) {
    // Returns null when the data source is not an information schema; otherwise USER() gives an
    // empty string when there is no user, and any other function gives the current database name
    // or null.
    if (!(context.getSettings().getDataSource() instanceof InformationSchema)) {
      return null;
    }
    SessionState state = ((InformationSchema) context.getSettings().getDataSource()).session.getState();
    if (function.equals(FunctionNames.USER)) {
      return state.user == null ? "" : state.user.getName();
    }
    return state.currentDatabase == null ? null : state.currentDatabase.getName();
  }

  InformationSchema(SessionCatalogs catalogs, Session session) {
    this.catalogs = catalogs;
    this.session = session;
  }

  @Override
  public EvalResult evaluate(Command command) {
    return new EvalResult(EvalStatus.None);
  }

  @Override
  public void connect() {
  }

  @Override
  public void disconnect() {
  }

  @Override
  public Table executeQuery(Connection conn, ParamList parameters, int pageSize) throws Exception {
    BaseElement statement = conn.getCommand().getStatement();
    String name = statement == null ? null : statement.getTableName();
    // No statement or no table name: one row with no columns, so a SELECT of expressions alone
    // yields one row.
    if (name == null) {
      Table one = new Table();
      one.addRow(new Object[0]);
      return one;
    }
    // getColumns throws for any name but the four tables, before any database is read.
    Table table = new Table(getColumns(null, null, name));
    List<String> databases = catalogs.getDatabaseNames();
    if (name.equalsIgnoreCase("SCHEMATA")) {
      for (String db : databases) {
        // Every database gets the same catalog "def" and the same character set values.
        table.addRow(new Object[]{"def", db, "utf8mb4", "utf8mb4_general_ci"});
      }
    } else if (name.equalsIgnoreCase("TABLES")) {
      for (String db : databases) {
        for (String t : tablesOf(db)) {
          // Tables of INFORMATION_SCHEMA are SYSTEM VIEW; other types come from the database's
          // factory.
          table.addRow(new Object[]{"def", db, t, db.equalsIgnoreCase(NAME) ? "SYSTEM VIEW" : catalogs.getSchema(db).getFactory().getTableType(t)});
        }
      }
    } else if (name.equalsIgnoreCase("ROUTINES")) {
      for (String db : databases.subList(1, databases.size())) {
        catalogs.getSchema(db).getFactory(); // opens the database: it becomes one of the session's schema instances
      }
      // The table built above only supplies the column layout here; the rows come from
      // StoredProcedureQuery.
      return new StoredProcedureQuery(session, new QueryJob[]{new QueryJob(NAME + ".ROUTINES", table.getColumns())}).execute();
    } else {
      // Only COLUMNS reaches here, as getColumns accepted the name. ORDINAL_POSITION counts from
      // 1, so a table's third column gets 3; DATA_TYPE is lower-cased, a key column gets PRI and a
      // missing description becomes an empty string.
      for (String db : databases) {
        for (String t : tablesOf(db)) {
          Column[] columns = db.equalsIgnoreCase(NAME) ? getColumns(null, null, t) : catalogs.getSchema(db).getFactory().getColumns(t);
          for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            table.addRow(new Object[]{"def", db, t, c.getName(), i + 1, c.isNullable() ? "YES" : "NO",
                c.getTypeName().toLowerCase(), c.isKey() ? "PRI" : "", c.getDescription() == null ? "" : c.getDescription()});
          }
        }
      }
    }
    return table;
  }

  private List<String> tablesOf(String database) throws Exception {
    if (database.equalsIgnoreCase(NAME)) {
      // The four tables of this schema, in the order the TABLES and COLUMNS rows list them.
      return List.of("SCHEMATA", "TABLES", "COLUMNS", "ROUTINES");
    }
    return catalogs.getSchema(database).getFactory().getTableNames();
  }

  @Override
  public TableInfo[] getTables(String path, String catalog, String schema, String[] tableTypes) {
    // The arguments are ignored; the same four views are always returned.
    return new TableInfo[]{new TableInfo(null, NAME, "SCHEMATA", "SYSTEM VIEW", null),
        new TableInfo(null, NAME, "TABLES", "SYSTEM VIEW", null), new TableInfo(null, NAME, "COLUMNS", "SYSTEM VIEW", null),
        new TableInfo(null, NAME, "ROUTINES", "SYSTEM VIEW", null)};
  }

  @Override
  public Column[] getColumns(String catalog, String schema, String table) throws InfoException {
    String[] names;
    if (table.equalsIgnoreCase("SCHEMATA")) {
      names = new String[]{"CATALOG_NAME", "SCHEMA_NAME", "DEFAULT_CHARACTER_SET_NAME", "DEFAULT_COLLATION_NAME"};
    } else if (table.equalsIgnoreCase("TABLES")) {
      names = new String[]{"TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE"};
    } else if (table.equalsIgnoreCase("COLUMNS")) {
      names = new String[]{"TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "COLUMN_NAME", "ORDINAL_POSITION", "IS_NULLABLE",
          "DATA_TYPE", "COLUMN_KEY", "COLUMN_COMMENT"};
    } else if (table.equalsIgnoreCase("ROUTINES")) {
      names = new String[]{"SPECIFIC_NAME", "ROUTINE_CATALOG", "ROUTINE_SCHEMA", "ROUTINE_NAME", "ROUTINE_TYPE", "DATA_TYPE",
          "ROUTINE_BODY", "ROUTINE_DEFINITION", "PARAMETER_STYLE", "IS_DETERMINISTIC", "SQL_DATA_ACCESS", "SECURITY_TYPE",
          "SQL_MODE", "ROUTINE_COMMENT", "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION", "DATABASE_COLLATION"};
    } else {
      throw Messages.exception("QueryException", "Table '{0}.{1}' doesn't exist.", NAME, table);
    }
    Column[] columns = new Column[names.length];
    for (int i = 0; i < names.length; i++) {
      // Each column is typed VARCHAR except ORDINAL_POSITION, which is INTEGER, and carries the
      // table name upper-cased: "columns" gives COLUMNS.
      columns[i] = new Column(table.toUpperCase(), names[i], names[i].equals("ORDINAL_POSITION") ? Types.INTEGER : Types.VARCHAR);
    }
    return columns;
  }
}
