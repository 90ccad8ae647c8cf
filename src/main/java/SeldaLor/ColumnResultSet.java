package SeldaLor;

import java.sql.Types;

/**
 * Exposes a Table's columns as a result set. Most failures are swallowed and read as "no result".
 */
final
class ColumnResultSet
  extends BaseResultSet
{
  private Table columnSource;
  private Connection statement;
  private String[] columnNames;

  /**
   * Constructs a new ColumnResultSet instance.
   *
   * @param statement the Connection from which this result was returned.
   * @param columnSource the result which backs this result set.
   */
  public
  ColumnResultSet(Connection statement, Table columnSource) {
    this.statement = statement;
    this.columnSource = columnSource;

    // If the columns cannot be read, the result set has zero column names.
    Column[] cols = null;
    int nCols = 0;
    try {
      cols = this.columnSource.getColumns();
      nCols = cols.length;
    }
    // Squelch.
    catch (Exception x) {}

    this.columnNames = new String[nCols];
    for (int i = 0; i < nCols; ++i) {
      this.columnNames[i] = cols[i].getName();
    }
  }

  /**
   * Map the given column name to its corresponding ordinal value,
   * or -1 if this resultSet has no column with that name.
   */
  @Override
  public
  int findColumn(String columnName) {
    // Matching ignores case and returns a 0-based index, or -1 if no column matches.
    if (this.columnSource == null) return -1;

    try {
      Column[] columns = this.columnSource.getColumns();
      int cols = columns == null ? 0 : columns.length;
      for (int i = 0; i < cols; ++i) {
        if (columnName.equalsIgnoreCase(columns[i].getName())) {
          return i;
        }
      }
    }
    // Squelch.
    catch (Exception x) {}

    return -1;
  }

  /**
   * Advance this ResultSet's user-facing cursor.
   *
   * @returns true if the cursor has been advanced and false if it has not.
   */
  @Override
  public
  boolean next() {
    if (this.columnSource != null) {
      try {
        return this.columnSource.next();
      }
      // Squelch.
      catch (Exception doh) {}
    }
    return false;
  }

  /**
   * The number of rows of the table behind this result set.
   */
  @Override
  public
  int getRowCount() {
    return this.columnSource == null ? 0 : this.columnSource.getRowCount();
  }

  /**
   * Get this result set's column names.
   */
  @Override
  public
  String[] getColumnNames() {
    return this.columnNames;
  }

  /**
   * Get the result set's current user-facing cursor position.
   */
  @Override
  public
  int getRow() throws InfoException {
    throw ErrorFactory.create(
      "NotImplemented",
      "This feature is not yet implemented.",
      new Object[0]);
  }

  /**
   * Used by the driver to indicate that it no longer needs to access
   * the contents of this Result.  The runtime may free any resources
   * held by the Result when this method is invoked.
   */
  @Override
  public
  void dispose() throws InfoException {
    // Each close runs in its own try, so a failure closing the table still lets the connection
    // close.
    try {
      this.columnSource.close();
    }
    catch (Exception x) {
      // Squelch.
    }
    try {
      this.statement.close();
    }
    catch (Exception x) {
      // Squelch.
    }
  }

  /**
   * Move to the given row; false if there is no such row.
   */
  @Override
  public
  boolean moveTo(int row) throws InfoException {
    if (this.columnSource != null) {
      try {
        this.columnSource.moveTo(row);
        return true;
      }
      catch (RowNotFoundException x) {}
      catch (Exception ex) {
        throw new InfoException(
          "",
          PlatformUtil.getMessage(ex),
          ex);
      }
    }
    return false;
  }

  /**
   * Get the value of the given column as a string, or null if there is no row.
   */
  @Override
  public
  String getString(int column) throws InfoException {
    if (this.columnSource != null) {
      try {
        // The value is converted to VARCHAR and cast, so it comes back as a String.
        return (String) this.columnSource.getObject(column, Types.VARCHAR);
      }
      catch (RowNotFoundException x) {}
      catch (Exception ex) {
        throw new InfoException(
          "",
          PlatformUtil.getMessage(ex),
          ex);
      }
    }
    return null;
  }

  /**
   * Not supported by this result set.
   */
  @Override
  public
  int getBytes(
    int row, byte[] buf, int offset, int len)
  throws InfoException
  {
    throw ErrorFactory.create("", "Not Implemented.", new Object[0]);
  }

} // End of ColumnResultSet class.
