/*
 * Builds a four-column system table (Id, Batch, Operation, Message) that reports each row of the
 * session's last batch result. fetchRows takes the last result from the session; when it has no
 * result it returns an empty list. Rows come from the result's in-memory list, or, when that list
 * is null, from a "LastResultInfo" table opened through the session's data source. In both paths
 * the Id value is read from the column findKeyColumn names, and Message is filled only for rows
 * that failed and carry an error message.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class BatchResultTable extends SystemTable {
  public static final int COL_ID = 0;
  public static final int COL_BATCH = 1;
  public static final int COL_OPERATION = 2;
  public static final int COL_MESSAGE = 3;

  public BatchResultTable() {
    super("sys_identity");
  }

  @Override
  public void initColumns() throws Exception {
    // Exactly four real columns and no pseudo columns, so the array holds four entries, indexed by
    // the COL_ constants.
    columnCount = 4;
    pseudoColumns = new PseudoColumn[0];
    columns = new Column[columnCount + pseudoColumns.length];

    columns[COL_ID] = createColumn(COL_ID, "Id", 0xFF);
    columns[COL_BATCH] =
        createColumn(COL_BATCH, "Batch", 0xFF);
    columns[COL_OPERATION] =
        createColumn(COL_OPERATION, "Operation", 0xFF);
    columns[COL_MESSAGE] =
        createColumn(COL_MESSAGE, "Message", 0xFF);

    // The base initialization runs only after all four entries are filled.
    super.initColumns();
  }

  @Override
  public List<AuthSettings> fetchRows(
      QueryContext target,
      TableRequest targetInfo,
      RowFilter filter)
      throws Exception {
    // The target must be a QueryHandle, or this cast throws ClassCastException.
    ConnectionProperties parentProps = ((QueryHandle) target).getSession();
    BatchResult result =
        parentProps.getLastResult();

    // Stays empty, and is returned as is, when the session has no last result.
    List dataBatch = new ArrayList();

    if (result != null) {
      // Holds "" when the result names no table, the table has no key column or the column lookup
      // fails.
      String idString =
          findKeyColumn(
              result.getTableName(),
              parentProps);

      List rows = result.getRows();
      String batch = result.getBatchId();
      Operation operation = result.getOperation();
      // Stays "UNKNOWN" when there is no operation or its type is none of the four below.
      String opString = "UNKNOWN";

      if (operation != null) {
        if (operation.getType() == OperationType.INSERT) {
          opString = "INSERTED";
        } else if (operation.getType() == OperationType.UPDATE) {
          opString = "UPDATED";
        } else if (operation.getType() == OperationType.DELETE) {
          opString = "DELETED";
        } else if (operation.getType() == OperationType.UPSERT) {
          opString = "UPSERTED";
        }
      }

      if (rows != null) {
        for (AuthSettings authSettings : (List<AuthSettings>) rows) {
          Vector dataRow = new Vector(columns.length);
          // setSize fills the vector with nulls so set() can address every column; on an empty
          // vector set() would throw.
          dataRow.setSize(columns.length);

          dataRow.set(
              COL_ID,
              authSettings.getValue(StringUtil.isNullOrEmpty(idString) ? "Id" : idString));
          dataRow.set(COL_BATCH, batch);
          dataRow.set(COL_OPERATION, opString);

          // A missing or unparsable Success value counts as false, so the row is treated as
          // failed.
          boolean success = StringUtil.toBoolean(authSettings.getValue("Success"), false);
          if (!success) {
            String message = authSettings.getValue("ErrorMessage");
            String statusCode = authSettings.getValue("ErrorStatusCode");

            // A failed row with no error message keeps a null Message; with one, status "404" and
            // message "Not found" give "404:Not found", and an empty status gives "FAILED".
            if (!StringUtil.isNullOrEmpty(message)) {
              dataRow.set(
                  COL_MESSAGE,
                  StringUtil.isNullOrEmpty(statusCode) ? "FAILED" : statusCode + ":" + message);
            }
          }

          FeedItem dataRecord =
              new FeedItem(new ParamSet("", new OutputRow(false, columnLookup, dataRow, null)), true);
          dataBatch.add(dataRecord);
        }
      } else {
        // Without an in-memory row list, the rows are read from the "LastResultInfo" table of the
        // data source.
        DataSource source = parentProps.getDataSource();
        Connection connection = null;
        Table table = null;
        ColumnLookup directReader = null;

        try {
          QualifiedName tableName = new QualifiedName("LastResultInfo");

          connection = source.openConnection(tableName);
          table = source.getProvider(tableName).open(connection, null, 0);
          directReader = new ColumnLookup(table.getColumns());
        } catch (Exception ignored) {
          if (table != null) {
            table.close();
          }

          if (connection != null) {
            connection.close();
          }

          return dataBatch;
        }

        try {
          int successPos = directReader.indexOf("Success", null);
          int statusCodePos = directReader.indexOf("ErrorStatusCode", null);
          int errorMessagePos = directReader.indexOf("ErrorMessage", null);

          // idPos is -1 when no key column is known; the Id cell then stays null (checked below).
          int idPos = StringUtil.isNullOrEmpty(idString)
              ? -1
              : directReader.indexOf(idString, null);

          while (table.next()) {
            Vector dataRow = new Vector(columns.length);
            dataRow.setSize(columns.length);

            if (idPos > -1) {
              dataRow.set(
                  COL_ID,
                  (String) table.getValue(idPos, 12));
            }

            dataRow.set(COL_BATCH, batch);
            dataRow.set(COL_OPERATION, opString);

            boolean success = (Boolean) table.getValue(successPos, 16);
            if (!success) {
              String message = (String) table.getValue(errorMessagePos, 12);
              String statusCode = (String) table.getValue(statusCodePos, 12);

              if (!StringUtil.isNullOrEmpty(message)) {
                dataRow.set(
                    COL_MESSAGE,
                    StringUtil.isNullOrEmpty(statusCode) ? "FAILED" : statusCode + ":" + message);
              }
            }

            FeedItem dataRecord =
                new FeedItem(new ParamSet("", new OutputRow(false, columnLookup, dataRow, null)), true);
            dataBatch.add(dataRecord);
          }
        } finally {
          try {
            table.close();
          } catch (Exception ignored) {
          }

          try {
            connection.close();
          } catch (Exception ignored) {
          }
        }
      }
    }

    return dataBatch;
  }

  // Returns the name of the table's first key column, or "" if none is found
  public static String findKeyColumn(QualifiedName tableName, QueryConfig config) {
    String keyName = "";
    // Any exception from the column lookup is swallowed and "" is returned.
    try {
      if (tableName != null) {
        // Columns are checked in the order getColumns returns them, and the first one marked as
        // key wins.
        for (Column column :
            config.getColumns(tableName.getCatalog(), tableName.getSchema(), tableName.getName())) {
          if (column.isKey()) {
            return column.getName();
          }
        }
        return keyName;
      }
    } catch (Exception ignored) {
    }
    return keyName;
  }
}
