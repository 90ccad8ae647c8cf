package SeldaLor;

/**
 * Runs the statements of one client request (COM_QUERY, or the query a COM_FIELD_LIST stands
 * for) for a session and answers with a result.
 */
public abstract class CommandHandler {
  protected final Session session;
  protected final ServerContext server;
  /** The server log, for statement and error lines of this session. */
  protected final ServerLog responseParser;
  /** The plain OK answer of statements that return nothing else. */
  protected final OkInfo okInfo = new OkInfo(0);

  protected CommandHandler(Session session, ServerContext server) {
    this.session = session;
    this.server = server;
    this.responseParser = server.getLog();
  }

  public abstract Result execute(Request request) throws Exception;

  /** The engine connection of a database, opened once per session. */
  protected ColumnFactory factoryForDatabase(String database) throws Exception {
    return session.getCatalogs().getSchema(database).getFactory();
  }

  /**
   * The engine connection a statement over these databases runs on: the database's own for one,
   * else one that reads each table from its database.
   */
  protected ColumnFactory factoryFor(String[] databases) throws Exception {
    // A single database runs on its own connection.
    if (databases.length == 1) {
      return factoryForDatabase(databases[0]);
    }
    // The returned connections are not kept. Each database's connection is fetched, and fails if
    // it cannot be, before the cross-database one is built.
    for (String db : databases) {
      factoryForDatabase(db);
    }
    return new ColumnFactory("", new ExecModel(new CrossDatabaseSource(session.getCatalogs())));
  }

  /**
   * Makes a statement over one database name its tables as that database's source knows them:
   * the database part is taken off. Names over several databases keep it, to route each table.
   */
  protected void prepareDatabases(Command command, String[] databases) {
    // With several databases, or a statement that failed to parse, names are left as written.
    if (databases.length != 1 || command.getStatement() == null) {
      return;
    }
    for (QualifiedName table : DatabaseNameResolver.tablesOf(command.getStatement())) {
      String db = DatabaseNameResolver.databaseOf(table);
      // Only tables qualified with that database, in any case, lose both catalog and schema. Other
      // tables keep their qualifiers.
      if (db != null && db.equalsIgnoreCase(databases[0])) {
        table.setCatalog(null);
        table.setSchema(null);
      }
    }
  }
}
