package SeldaLor;

/**
 * Answers the statements that read a database's information schema (DESCRIBE table [column],
 * EXPLAIN statement): the columns of the table, as SHOW COLUMNS lists them. A table of
 * INFORMATION_SCHEMA itself is described by the information schema's connection.
 */
public class InformationSchemaBuilder {
  private final ServerContext server;
  private final ColumnFactory informationSchema;
  private final int fetchSize;
  private String database;
  private ColumnFactory factory;
  private Command command;

  public InformationSchemaBuilder(ServerContext server, ColumnFactory informationSchema, int fetchSize) {
    this.server = server;
    this.informationSchema = informationSchema;
    this.fetchSize = fetchSize;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public void setFactory(ColumnFactory factory) {
    this.factory = factory;
  }

  public void setCommand(Command command) {
    this.command = command;
  }

  /**
   * setCommand must be called first, and setDatabase and setFactory first when the database is not
   * INFORMATION_SCHEMA.
   */
  public Object build() throws Exception {
    BaseElement statement = command.getStatement();
    String column = null;
    if (statement instanceof DescribeStatement) {
      column = ((DescribeStatement) statement).getColumn();
      // For EXPLAIN the explained statement's table is described, while the column still comes
      // from the DESCRIBE.
      if (((DescribeStatement) statement).getExplained() != null) {
        statement = ((DescribeStatement) statement).getExplained();
      }
    }
    String tableName = statement.getTableName();
    if (tableName == null) {
      throw Messages.exception("QueryException", "The statement names no table to describe.");
    }
    // The database name is compared ignoring case, and a null database uses the factory.
    ColumnFactory source = InformationSchema.NAME.equalsIgnoreCase(database) ? informationSchema : factory;
    server.getLog().log(3, null, "Describing " + database + "." + tableName + ".");
    Table table = QueryResultBuilder.columnsOf(source, tableName, column);
    return new QueryResult(database, ResultColumns.fromTable(table, fetchSize), table);
  }
}
