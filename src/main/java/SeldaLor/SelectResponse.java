package SeldaLor;

/**
 * A text result set: the column count, the column definitions, EOF, one packet per row, EOF. For
 * a COM_FIELD_LIST request only the column definitions and the closing EOF are sent. The result's
 * table is closed once written.
 */
public class SelectResponse extends ContentWriter {
  private final ServerLog log;
  private final Session session;
  private final QueryResult result;
  private final boolean hasMore;

  public SelectResponse(ServerLog log, Session session, QueryResult result, boolean hasMore) {
    super(session);
    this.log = log;
    this.session = session;
    this.result = result;
    this.hasMore = hasMore;
  }

  @Override
  public void writeContent() {
    ResultSetWriter writer = new ResultSetWriter(context);
    ColumnInfo[] columns = result.getColumns();
    // COM_FIELD_LIST gets the column definitions and the closing EOF only: no column count and no
    // rows.
    boolean fieldList = session.getCommand() == MySqlProtocol.COM_FIELD_LIST;
    int rows = 0;
    try {
      if (!fieldList && columns.length == 0) {
        // A result without columns (a procedure that returns nothing) is answered as MySQL
        // answers a statement without a result set: with OK.
        new OkResponse(context, new OkInfo(0), hasMore).writeContent();
        // This return still runs the finally block, so the result is closed, but the row count is
        // not logged.
        return;
      }
      if (!fieldList) {
        writer.writeColumnCount(columns.length);
      }
      for (ColumnInfo c : columns) {
        // An alias wins over the table name; an empty alias counts as none.
        String table = PlatformUtil.isNullOrEmpty(c.getTableAlias()) ? c.getTableName() : c.getTableAlias();
        writer.writeColumn(result.getDatabase(), table, c.getLabel(), ResultColumns.mysqlType(c.getDataType()), c.getLength(), fieldList);
      }
      if (!fieldList) {
        // This EOF between the definitions and the rows never carries the more-results flag; only
        // the closing EOF does.
        writer.writeEof(false);
        for (String[] row = result.nextRow(); row != null; row = result.nextRow()) {
          writer.writeRow(row);
          rows++;
        }
      }
      writer.writeEof(hasMore);
    } catch (Exception e) {
      // The column definitions may be out already: the error ends the result in place of its EOF.
      log.log(0, session.getConnectionId(), PlatformUtil.getErrorMessage(e));
      session.error(ErrorInfo.GENERAL_ERROR.of(PlatformUtil.getErrorMessage(e)));
    } finally {
      try {
        result.close();
      } catch (Exception e) {
        log.log(1, session.getConnectionId(), "Closing the result failed: " + PlatformUtil.getErrorMessage(e));
      }
    }
    // Counts only the rows written before any error; it is zero for a field list.
    log.log(3, session.getConnectionId(), rows + " row(s) sent.");
  }

  @Override
  public long getContentLength() {
    // -1: the length is not known before the content is written.
    return -1;
  }
}
