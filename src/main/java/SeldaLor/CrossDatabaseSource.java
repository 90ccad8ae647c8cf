package SeldaLor;

/**
 * The data source of a query over tables of several databases: each table read goes to the
 * engine of the database its name is qualified with (the current one when it names none), and
 * the engine in front joins and filters the rows.
 */
class CrossDatabaseSource implements DataSource, Evaluator {
  private final SessionCatalogs catalogs;

  CrossDatabaseSource(SessionCatalogs catalogs) {
    this.catalogs = catalogs;
  }

  private ColumnFactory factoryOf(QualifiedName table) throws Exception {
    String db = DatabaseNameResolver.databaseOf(table);
    // A table with no database part reads from the current database of the session bound to this
    // thread.
    return catalogs.getSchema(PlatformUtil.isNullOrEmpty(db) ? DatabaseNameResolver.currentDatabase() : db).getFactory();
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

  /** Reads one table from its database, its names stripped of the database (namespace) and schema parts. */
  @Override
  public Table executeQuery(Connection conn, ParamList parameters, int pageSize) throws Exception {
    Command command = conn.getCommand();
    ColumnFactory factory = factoryOf(command.getStatement().getTable());
    // The factory is looked up before this rewrite, while the table name still carries its
    // database. The rewrite changes the statement in place, so the target engine gets bare names.
    new NamespaceRewriter(null, NamespaceRewriter.MODE_ONE).apply(command.getStatement(), null);
    Command local = new Command(command.getStatement().getText(), command.getStatement(), null);
    return factory.getSource().executeQuery(factory.prepare(local, null), parameters, pageSize);
  }

  @Override
  public TableInfo[] getTables(String path, String catalog, String schema, String[] tableTypes) throws Exception {
    java.util.List<TableInfo> tables = new java.util.ArrayList<>();
    // Here the schema argument names the database whose tables are listed.
    for (String t : catalogs.getSchema(schema).getFactory().getTableNames()) {
      tables.add(new TableInfo(null, schema, t, "TABLE", null));
    }
    return tables.toArray(new TableInfo[0]);
  }

  @Override
  public Column[] getColumns(String catalog, String schema, String table) throws Exception {
    // The database comes from the catalog, else the schema, else the current one. The table is
    // then looked up by its bare name.
    return factoryOf(new QualifiedName(catalog, schema, table)).getColumns(table);
  }
}
