package SeldaLor;

import java.sql.Types;
import java.util.List;

/**
 * The column descriptions of results: those of an engine table, of a session function, of a
 * variable, and the MySQL field types they are sent with.
 */
final class ResultColumns {
  /** The one BIGINT column of CONNECTION_ID(). */
  static final ColumnInfo[] FUNCTION_COLUMNS = {column(FunctionNames.CONNECTION_ID, FunctionNames.CONNECTION_ID + "()", Types.BIGINT, 21)};
  /** A result without columns. */
  static final ColumnInfo[] EMPTY_COLUMNS = new ColumnInfo[0];

  private ResultColumns() {
  }

  /** A column without a table; the label is what the client sees, the name what values are put under. */
  private static ColumnInfo column(String name, String label, int sqlType, int length) {
    return new ColumnInfo(-1, "", "", "", "", name, label, sqlType, 0, length, 0, 0, false, false, true, true, true, true,
        false, null, null, null);
  }

  /**
   * The columns of a table. A column without a length is given the longest text among the first
   * fetchSize rows (all rows when fetchSize is 0 or less), at least 1.
   */
  static ColumnInfo[] fromTable(Table table, int fetchSize) {
    Column[] columns = table.getColumns();
    ColumnInfo[] out = new ColumnInfo[columns.length];
    List<Object[]> rows = table.getRows();
    // For example, a fetchSize of 100 over 30 rows scans 30 rows, and a fetchSize of 0 scans them
    // all.
    int scan = fetchSize > 0 ? Math.min(fetchSize, rows.size()) : rows.size();
    for (int i = 0; i < columns.length; i++) {
      Column c = columns[i];
      int length = c.getLength();
      if (length <= 0) {
        // A column without rows, or with only empty texts, still gets length 1. The texts "ab" and
        // "hello" give 5.
        length = 1;
        for (int r = 0; r < scan; r++) {
          String text = ValueConverter.toText(rows.get(r)[i], "");
          length = Math.max(length, text.length());
        }
      }
      // Column positions start at 1.
      out[i] = new ColumnInfo(i + 1, c.getCatalog(), c.getSchema(), c.getTableName(), c.getTableAlias(), c.getName(),
          c.getLabel(), c.getDataType(), c.getColumnType(), length, c.getPrecision(), c.getScale(), c.isAutoIncrement(),
          c.isKey(), c.isReadOnly(), c.isNullable(), c.isSelectable(), c.isDeterministic(), c.isHidden(),
          c.getDefaultValue(), c.getDescription(), null);
    }
    return out;
  }

  /** The one text column of a session function's result, named as MySQL names it (USER()). */
  static ColumnInfo[] columnsFor(String functionName) {
    // The column is labelled with the upper-cased name, e.g. "user" is labelled "USER()".
    return new ColumnInfo[]{column(functionName, functionName.toUpperCase() + "()", Types.VARCHAR, 255)};
  }

  /** The one text column of a variable's value, labelled as the client wrote it (or @@name); fetchSize bounds its length. */
  static ColumnInfo[] forVariable(String variableName, String label, int fetchSize) {
    // "@x" is labelled as it stands, while "autocommit" becomes "@@autocommit".
    label = label != null ? label : variableName.startsWith("@") ? variableName : "@@" + variableName;
    // A fetchSize of 200 gives 200, and 5000 or 0 give 1024.
    return new ColumnInfo[]{column(variableName, label, Types.VARCHAR, fetchSize > 0 ? Math.min(fetchSize, 1024) : 1024)};
  }

  /** The MySQL field type a column of the SQL type (java.sql.Types) is sent as. */
  static int mysqlType(int sqlType) {
    // The field types sent are TINY 1, SHORT 2, LONG 3, FLOAT 4, DOUBLE 5, LONGLONG 8, DATE 10,
    // TIME 11, DATETIME 12, NEWDECIMAL 246, BLOB 252 and VAR_STRING 253. Any other SQL type is
    // sent as VAR_STRING.
    switch (sqlType) {
      case Types.TINYINT:
      case Types.BIT:
      case Types.BOOLEAN:
        return 1;
      case Types.SMALLINT:
        return 2;
      case Types.INTEGER:
        return 3;
      case Types.REAL:
        return 4;
      case Types.FLOAT:
      case Types.DOUBLE:
        return 5;
      case Types.BIGINT:
        return 8;
      case Types.DATE:
        return 10;
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
        return 11;
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return 12;
      case Types.DECIMAL:
      case Types.NUMERIC:
        return 246;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        return 252;
      default:
        return 253;
    }
  }
}
