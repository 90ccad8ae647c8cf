/*
 * Builds the result set for one SHOW statement. The caller must call setDatabase, setTarget and
 * setFactory before build. build picks a branch by the statement's kind and fills a Table whose
 * columns are all text. The rows come from the session, the server, the catalogs or the factory's
 * table descriptions. filter then drops rows that fail the LIKE pattern or WHERE condition, and
 * the table is wrapped in a QueryResult under the current database.
 */
package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Answers SHOW statements from the server's own state and the database's descriptions: SHOW
 * DATABASES, TABLES, COLUMNS, INDEX, CREATE TABLE/DATABASE, VARIABLES, STATUS, GRANTS, TABLE STATUS,
 * PROCESSLIST, PROCEDURE STATUS, ENGINES, COLLATION, CHARACTER SET, and empty WARNINGS, ERRORS and
 * the rest. The rows are filtered by the statement's LIKE pattern (on the name column) or WHERE
 * condition.
 */
public class QueryResultBuilder {
  /**
   * The current database name: it appears in the SHOW TABLES header, in the caller's own
   * PROCESSLIST row and in the returned QueryResult.
   */
  private String database;
  /**
   * Set through setTarget; build and filter both read its kind, pattern and criteria.
   */
  private ShowStatement show;
  /**
   * Gives the session and the descriptions of the tables of the current database.
   */
  private ColumnFactory factory;

  public void setDatabase(String database) {
    this.database = database;
  }

  /** What to show: the SHOW statement. */
  public void setTarget(Object target) {
    // The cast throws ClassCastException if target is not a ShowStatement.
    this.show = (ShowStatement) target;
  }

  public void setFactory(ColumnFactory factory) {
    this.factory = factory;
  }

  /**
   * Every switch branch assigns table, so the later filter and wrap always receive one; unknown
   * kinds get an empty Name/Value table.
   */
  public Object build() throws Exception {
    Session session = factory.getSession();
    Table table;
    switch (show.getKind()) {
      case ShowStatement.DATABASES:
        table = table("SCHEMATA", "Database");
        for (String db : session.getCatalogs().getDatabaseNames()) {
          table.addRow(new Object[]{db});
        }
        break;
      case ShowStatement.TABLES:
        // FULL adds Table_type; with database "sales" the first header is "Tables_in_sales".
        table = show.isFull() ? table("TABLES", "Tables_in_" + database, "Table_type") : table("TABLES", "Tables_in_" + database);
        for (String t : factory.getTableNames()) {
          table.addRow(show.isFull() ? new Object[]{t, factory.getTableType(t)} : new Object[]{t});
        }
        break;
      case ShowStatement.COLUMNS:
        table = columnsOf(factory, show.getTableName(), null);
        break;
      case ShowStatement.INDEX:
        table = table("STATISTICS", "Table", "Non_unique", "Key_name", "Seq_in_index", "Column_name", "Index_type");
        // Key columns are numbered in column order under one PRIMARY key: keys id and code give
        // Seq_in_index 1 and 2.
        int seq = 0;
        for (Column c : factory.getColumns(show.getTableName())) {
          if (c.isKey()) {
            table.addRow(new Object[]{show.getTableName(), "0", "PRIMARY", String.valueOf(++seq), c.getName(), "BTREE"});
          }
        }
        break;
      case ShowStatement.CREATE_TABLE:
        table = table("TABLES", "Table", "Create Table");
        // Keeps only the part after the last dot: "shop.orders" gives "orders"; with no dot,
        // lastIndexOf returns -1, so the whole name is used.
        String name = show.getFrom().substring(show.getFrom().lastIndexOf('.') + 1);
        table.addRow(new Object[]{name, createTable(name)});
        break;
      case ShowStatement.CREATE_DATABASE:
        table = table("SCHEMATA", "Database", "Create Database");
        table.addRow(new Object[]{show.getFrom(), "CREATE DATABASE `" + show.getFrom() + "`"});
        break;
      case ShowStatement.VARIABLES:
        table = table("VARIABLES", "Variable_name", "Value");
        // FULL reads the GLOBAL scope; plain SHOW VARIABLES reads SESSION.
        for (Map.Entry<String, String> v : session.getServer().scope(show.isFull() ? "GLOBAL" : "SESSION").getValues().entrySet()) {
          table.addRow(new Object[]{v.getKey(), v.getValue()});
        }
        break;
      case ShowStatement.STATUS:
        table = table("STATUS", "Variable_name", "Value");
        // Threads_connected is the only status row.
        table.addRow(new Object[]{"Threads_connected", String.valueOf(((RemotingServer) session.getServer()).getSessionCount())});
        break;
      case ShowStatement.GRANTS:
        table = table("GRANTS", "Grants for " + session.getState().user.getName() + "@" + session.getState().user.getHost());
        for (String db : session.getCatalogs().getDatabaseNames()) {
          // One row per database; the grant names the user at '%' whatever host the header shows.
          table.addRow(new Object[]{"GRANT ALL PRIVILEGES ON `" + db + "`.* TO '" + session.getState().user.getName() + "'@'%'"});
        }
        break;
      case ShowStatement.TABLE_STATUS:
        table = table("TABLES", "Name", "Engine", "Rows", "Comment");
        for (String t : factory.getTableNames()) {
          table.addRow(new Object[]{t, "SharePoint", null, ""});
        }
        break;
      case ShowStatement.PROCESSLIST:
        table = table("PROCESSLIST", "Id", "User", "Host", "db", "Command", "Info");
        Session[] sessions = ((RemotingServer) session.getServer()).getSessions();
        // Sorts numerically, so id "10" comes after "9" rather than before it as in text order.
        Arrays.sort(sessions, (a, b) -> Integer.compare(Integer.parseInt(a.getConnectionId()), Integer.parseInt(b.getConnectionId())));
        for (Session s : sessions) {
          ClientUser user = s.getState().user;
          Database db = s.getState().currentDatabase;
          // The caller's own row shows the builder's database and this statement as a running
          // Query. Other sessions show Sleep, with null user, host or db when their state has
          // none.
          table.addRow(s == session ? new Object[]{s.getConnectionId(), user.getName(), user.getHost(), database, "Query", show.getStatementText()}
              : new Object[]{s.getConnectionId(), user == null ? null : user.getName(), user == null ? null : user.getHost(),
                  db == null ? null : db.getName(), "Sleep", null});
        }
        break;
      case ShowStatement.PROCEDURE_STATUS:
        table = table("ROUTINES", "Db", "Name", "Type", "Security_type", "Comment");
        // The routines come from running a SELECT on the information schema; the values are read
        // by position 0 to 4 in the order of that select list.
        ColumnFactory schema = session.getCatalogs().getSchema(InformationSchema.NAME).getFactory();
        Table routines = schema.execute(schema.prepare(Command.parse(
            "SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE, SECURITY_TYPE, ROUTINE_COMMENT FROM ROUTINES"), null), null, 0);
        while (routines.next()) {
          table.addRow(new Object[]{routines.getValue(0), routines.getValue(1), routines.getValue(2), routines.getValue(3), routines.getValue(4)});
        }
        break;
      case ShowStatement.ENGINES:
        table = table("ENGINES", "Engine", "Support", "Comment");
        table.addRow(new Object[]{"SharePoint", "DEFAULT", "SharePoint lists through the SQL engine"});
        break;
      case ShowStatement.COLLATION:
        table = table("COLLATIONS", "Collation", "Charset", "Id", "Default");
        table.addRow(new Object[]{"utf8mb4_general_ci", "utf8mb4", String.valueOf(MySqlProtocol.UTF8MB4_GENERAL_CI), "Yes"});
        break;
      case ShowStatement.CHARACTER_SET:
        table = table("CHARACTER_SETS", "Charset", "Description", "Default collation", "Maxlen");
        table.addRow(new Object[]{"utf8mb4", "UTF-8 Unicode", "utf8mb4_general_ci", "4"});
        break;
      case ShowStatement.WARNINGS:
      case ShowStatement.ERRORS:
        // WARNINGS and ERRORS share one header and never get rows.
        table = table("WARNINGS", "Level", "Code", "Message");
        break;
      default:
        table = table("OTHER", "Name", "Value");
        break;
    }
    // Filtering runs after every branch, so LIKE and WHERE work the same for all kinds.
    filter(table);
    return new QueryResult(database, ResultColumns.fromTable(table, 0), table);
  }

  /** A table of text columns. */
  static Table table(String name, String... columns) {
    Table table = new Table();
    for (String c : columns) {
      // The table name becomes each column's table, which is how a WHERE condition can refer to
      // these columns.
      table.addColumn(new Column(name, c, Types.VARCHAR));
    }
    return table;
  }

  /** SHOW COLUMNS and DESCRIBE: Field, Type, Null, Key, Default, Extra; only the named column when one is given. */
  static Table columnsOf(ColumnFactory factory, String tableName, String column) throws Exception {
    Table table = table("COLUMNS", "Field", "Type", "Null", "Key", "Default", "Extra");
    for (Column c : factory.getColumns(tableName)) {
      // A null column keeps every column; otherwise the name is compared ignoring case, as
      // DESCRIBE t col does.
      if (column == null || column.equalsIgnoreCase(c.getName())) {
        // A null default stays null, not the text "null"; "PRI" marks key columns and
        // "auto_increment" marks auto-increment ones.
        table.addRow(new Object[]{c.getName(), c.getTypeName().toLowerCase(), c.isNullable() ? "YES" : "NO", c.isKey() ? "PRI" : "",
            c.getDefaultValue() == null ? null : c.getDefaultValue().toString(), c.isAutoIncrement() ? "auto_increment" : ""});
      }
    }
    return table;
  }

  private String createTable(String tableName) throws Exception {
    // Columns are joined by commas, each on its own indented line, with NOT NULL added where a
    // column is not nullable. Key columns are gathered for one trailing PRIMARY KEY clause: id int
    // (key, not null) and name text give "`id` int NOT NULL", "`name` text", then "PRIMARY KEY
    // (`id`)".
    StringBuilder sql = new StringBuilder("CREATE TABLE `").append(tableName).append("` (");
    List<String> keys = new ArrayList<>();
    Column[] columns = factory.getColumns(tableName);
    for (int i = 0; i < columns.length; i++) {
      sql.append(i > 0 ? "," : "").append("\n  `").append(columns[i].getName()).append("` ").append(columns[i].getTypeName().toLowerCase())
          .append(columns[i].isNullable() ? "" : " NOT NULL");
      if (columns[i].isKey()) {
        keys.add("`" + columns[i].getName() + "`");
      }
    }
    // A table with no key columns gets no PRIMARY KEY clause.
    if (!keys.isEmpty()) {
      sql.append(",\n  PRIMARY KEY (").append(String.join(",", keys)).append(')');
    }
    return sql.append("\n)").toString();
  }

  /** Keeps the rows whose first column matches the LIKE pattern, or that meet the WHERE condition. */
  private void filter(Table table) throws Exception {
    // Without a pattern or a condition, every row is kept.
    if (show.getPattern() == null && show.getCriteria() == null) {
      return;
    }
    // The row's column list lets a WHERE condition name columns such as Variable_name.
    List<Column> columns = Arrays.asList(table.getColumns());
    ExprEvaluator evaluator = new ExprEvaluator(new EvalContext(new SourceContext(null), new ParamList()), null);
    table.getRows().removeIf(row -> {
      try {
        // The pattern wins over the condition. It is matched against the Name column, which is
        // column 1 for PROCEDURE STATUS and column 0 for every other kind.
        return show.getPattern() != null ? !likeMatches(show.getPattern(), ValueConverter.toText(row[show.getKind() == ShowStatement.PROCEDURE_STATUS ? 1 : 0], ""))
            : !evaluator.test(show.getCriteria(), new RowFrame(columns, row));
      } catch (Exception e) {
        // removeIf cannot throw checked exceptions, so they leave as IllegalStateException
        // carrying the original message and cause.
        throw new IllegalStateException(PlatformUtil.getErrorMessage(e), e);
      }
    });
  }

  /** SQL LIKE without an escape character, ignoring case: % any text, _ one character. */
  static boolean likeMatches(String pattern, String text) {
    // Only % and _ are wildcards; every other character is quoted, so "." or "*" in a pattern
    // match themselves. Example: "tbl_%" becomes "tbl" + "." + ".*", which matches "tbl1x" and
    // "TBL_a".
    StringBuilder regex = new StringBuilder();
    for (char ch : pattern.toCharArray()) {
      regex.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
    }
    // matches() needs the whole text to fit, and DOTALL lets % span line breaks.
    return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
  }
}
