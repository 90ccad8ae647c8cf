package SeldaLor;

/**
 * What a SELECT-like statement answers: the database it ran in (none when it spans several), the
 * column descriptions and the rows, which come from an engine table, from one row of named values
 * or from nowhere (columns only).
 */
public class QueryResult {
  private final String database;
  private final boolean multipleDatabases;
  private final ColumnInfo[] columns;
  private final Table table;
  private ParameterSource row;

  public QueryResult(String database, ColumnInfo[] columns, Table table) {
    this(database, false, columns, table, null);
  }

  /** A result over several databases, which carries no database name. */
  public QueryResult(boolean multipleDatabases, ColumnInfo[] columns, Table table) {
    this("", multipleDatabases, columns, table, null);
  }

  /** One row: the value of each column is the one put under its name. */
  public QueryResult(String database, ColumnInfo[] columns, ParameterSource row) {
    this(database, false, columns, null, row);
  }

  /** The columns and no row. */
  public QueryResult(String database, ColumnInfo[] columns) {
    this(database, false, columns, null, null);
  }

  private QueryResult(String database, boolean multipleDatabases, ColumnInfo[] columns, Table table, ParameterSource row) {
    // A null database is kept as "", so getDatabase never returns null.
    this.database = database == null ? "" : database;
    this.multipleDatabases = multipleDatabases;
    this.columns = columns;
    this.table = table;
    this.row = row;
  }

  public String getDatabase() {
    return database;
  }

  public boolean isMultipleDatabases() {
    return multipleDatabases;
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }

  /**
   * The next row as text (null for SQL NULL; a boolean as 1 or 0, as MySQL sends it), or null after the last one. The values of a row
   * of named values are looked up by column label, then name.
   */
  public String[] nextRow() throws Exception {
    // A table row is read by position, so the column descriptions must be in the table's column
    // order.
    String[] values = new String[columns.length];
    if (table != null) {
      // Null here marks the end of the rows.
      if (!table.next()) {
        return null;
      }
      for (int i = 0; i < values.length; i++) {
        Object v = table.getValue(i);
        values[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : ValueConverter.toText(v, null);
      }
      return values;
    }
    if (row == null) {
      return null;
    }
    for (int i = 0; i < values.length; i++) {
      String label = columns[i].getLabel();
      values[i] = row.contains(label) ? row.get(label) : row.get(columns[i].getName());
    }
    // The single row is handed out once: clearing it makes the next call return null.
    row = null;
    return values;
  }

  public void close() throws Exception {
    // Only an engine table holds anything to release; a row of named values or no row needs
    // nothing.
    if (table != null) {
      table.close();
    }
  }
}
