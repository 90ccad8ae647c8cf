/*
 * Runs SharePoint operations chosen by the "operationname" input. execute prepares the context and
 * rewrites the library and list inputs into the names SharePoint uses. It rejects batch statements
 * and copies INSERT or UPDATE column values into the request parameters. It then clears the
 * collected rows and runs the operation through the context. The operation hands back each result
 * through addRow. paginate then copies those rows to the output, stopping early at a next-page
 * marker that points at the statement's row limit.
 */
package SeldaLor;

import java.util.Vector;

public class SharePointOperations
  extends QueryExecutorBase
  implements RowReceiver, Cursor
{
  /**
   * Stays -1 until a statement with a row limit sets it. paginate compares it with the numeric
   * second line of a next-page marker.
   */
  private int lastPageMarker = -1;
  
  /**
   * The match is exact and case-sensitive, and each call returns a new instance. An unknown name,
   * or an empty one, throws ConnectorException naming the operation.
   */
  public static Cursor createOperation(String operation)
    throws ConnectorException
  {
    Cursor op = null;
    if (operation.equals("spsListDocuments"))
    {
      op = new ListDocumentsOperation();
    }
    else if (operation.equals("spsListItems"))
    {
      op = new ListItemsOperation();
    }
    else if (operation.equals("spsAddFolder"))
    {
      op = new AddFolderOperation();
    }
    else if (operation.equals("spsDescribeList"))
    {
      op = new DescribeListOperation();
    }
    else if (operation.equals("spsListLists"))
    {
      op = new ListListsOperation();
    }
    else if (operation.equals("spsListRoles"))
    {
      op = new ListRolesOperation();
    }
    else if (operation.equals("spsAddRoles"))
    {
      op = new AddRolesOperation();
    }
    else if (operation.equals("spsUpdateRole"))
    {
      op = new UpdateRoleOperation();
    }
    else if (operation.equals("spsDeleteRole"))
    {
      op = new DeleteRoleOperation();
    }
    else if (operation.equals("spsUpdateItem"))
    {
      op = new UpdateItemOperation();
    }
    else if (operation.equals("spsUploadDocument"))
    {
      op = new UploadDocumentOperation();
    }
    else if (operation.equals("spsDownloadDocument"))
    {
      op = new DownloadDocumentOperation();
    }
    else if (operation.equals("spsCheckInDocument"))
    {
      op = new CheckInDocumentOperation();
    }
    else if (operation.equals("spsCheckOutDocument"))
    {
      op = new CheckOutDocumentOperation();
    }
    else if (operation.equals("spsCopyDocument"))
    {
      op = new DocumentCopyHandler();
    }
    else if (operation.equals("spsDeleteDocument"))
    {
      op = new DeleteDocumentOperation();
    }
    else if (operation.equals("spsListUsers"))
    {
      op = new ListUsersOperation();
    }
    else if (operation.equals("spsAddUsersToGroup"))
    {
      op = new AddUsersToGroupOperation();
    }
    else if (operation.equals("spsAddUsersToRole"))
    {
      op = new AddUsersToRoleOperation();
    }
    else if (operation.equals("spsUpdateUser"))
    {
      op = new UpdateUserOperation();
    }
    else if (operation.equals("spsDeleteUser"))
    {
      op = new DeleteUserOperation();
    }
    else if (operation.equals("spsDeleteUserFromGroup"))
    {
      op = new DeleteUserFromGroupOperation();
    }
    else if (operation.equals("spsDeleteUserFromRole"))
    {
      op = new DeleteUserFromRoleOperation();
    }
    else if (operation.equals("spsAddAttachment"))
    {
      op = new AddAttachmentOperation();
    }
    else if (operation.equals("spsListAttachments"))
    {
      op = new ListAttachmentsOperation();
    }
    else if (operation.equals("spsDeleteAttachment"))
    {
      op = new DeleteAttachmentOperation();
    }
    else if (operation.equals("spsDiscardCheckOutDocument"))
    {
      op = new DiscardCheckOutDocumentOperation();
    }
    else if (operation.equals("spsListVersions"))
    {
      op = new ListVersionsOperation();
    }
    else if (operation.equals("spsGetCookie"))
    {
      op = new GetCookieOperation();
    }
    else if (operation.equals("spsListGroups"))
    {
      op = new ListGroupsOperation();
    }
    else if (operation.equals("spsAddGroups"))
    {
      op = new AddGroupsOperation();
    }
    else if (operation.equals("spsUpdateGroup"))
    {
      op = new UpdateGroupOperation();
    }
    else if (operation.equals("spsDeleteGroup"))
    {
      op = new DeleteGroupOperation();
    }
    else if (operation.equals("spsDownloadAttachment"))
    {
      op = new DownloadAttachmentOperation();
    }
    else if (operation.equals("spsListSubSites"))
    {
      op = new ExportHandler();
    }
    else if (operation.equals("spsAddList"))
    {
      op = new AddListOperation();
    }
    else if (operation.equals("spsAddListColumn"))
    {
      op = new AddListColumnOperation();
    }
    else if (operation.equals("spsUpdateList"))
    {
      op = new UpdateListOperation();
    }
    else if (operation.equals("spsUpdateListColumn"))
    {
      op = new SharePointAddColumnHandler();
    }
    else if (operation.equals("spsDeleteList"))
    {
      op = new DeleteListOperation();
    }
    else if (operation.equals("spsDeleteListColumn"))
    {
      op = new DeleteListColumnOperation();
    }
    else if (operation.equals("spsListPermissions"))
    {
      op = new ListPermissionsOperation();
    }
    else {
      throw new ConnectorException("operation", "The operation [" + operation + "] has not been mapped.");
    }
    return op;
  }
  
  @Override
  public void execute(Context context)
    throws ConnectorException
  {
    prepare(context);
    
    String operationName = context.getInput("operationname");
    
    // A permissions request with an itemid runs the item-level permissions operation directly and
    // skips all the rewriting below. Its rows still pass through paginate.
    if (("spsListPermissions".equals(operationName)) && (!PlatformUtil.isNullOrEmpty(this.params.get("itemid")))) {
      ((OperationRunner)context).run(new ListItemPermissionsOperation(), this.params, this);
    } else {
      String library;
      if (context.getInput("library") == null) {
        library = "";
      } else {
        library = context.getInput("library");
      }
      String itemId = "";
      // Splits at the first slash only when that slash is neither first nor last. "Lib/a/b" gives
      // library "Lib" and itemId "a/b", while "/x" and "Lib/" stay whole.
      if ((library.indexOf("/") > 0) && (library.indexOf("/") < library.length() - 1)) {
        itemId = library.substring(library.indexOf("/") + 1);
        library = library.substring(0, library.indexOf("/"));
      }
      if (!PlatformUtil.isNullOrEmpty(library)) {
        try
        {
          // a document library is addressed by the folder name taken from its default view URL
          ListCatalog lists = new ListCatalog(this.connection.connect(null, null, null));
          if ((lists.contains(library.toLowerCase())) && ("DocumentLibrary".equals(lists.getProperty(library, "basetemplate"))))
          {
            if (!PlatformUtil.isNullOrEmpty(lists.getProperty(library, "defaultviewurl")))
            {
              String defaultViewUrl = lists.getProperty(library, "defaultviewurl");
              // indexOf > 0 requires "/Forms/" to appear after the first character of the URL.
              if (defaultViewUrl.indexOf("/Forms/") > 0)
              {
                // Drops the leading character and everything from "/Forms", then keeps the last
                // segment. For example, "/sites/team/Docs/Forms/AllItems.aspx" gives
                // "sites/team/Docs" and then "Docs", and an itemId "a" makes the library parameter
                // "Docs/a".
                String baseFolder = defaultViewUrl.substring(1, defaultViewUrl.indexOf("/Forms"));
                if ((baseFolder.indexOf("/") > -1) && (!baseFolder.endsWith("/"))) {
                  baseFolder = baseFolder.substring(baseFolder.lastIndexOf("/") + 1);
                }
                if (itemId.length() > 0) {
                  baseFolder = baseFolder + "/" + itemId;
                }
                this.params.set("library", baseFolder);
              }
            }
          }
        }
        catch (Exception ex)
        {
          // Any failure while connecting or reading the list catalog becomes a SharePoint
          // exception carrying the cause's message.
          throw ErrorBuilder.create("SharePoint Exception", ExceptionUtil.getMessage(ex), new Object[0]);
        }
      }
      String list = this.params.get("list");
      if (!PlatformUtil.isNullOrEmpty(list)) {
        // "table" keeps the list name as given. When the catalog knows the list, "list" becomes
        // its internal table name and ListDisplayName keeps the given name.
        this.params.set("table", list);
        try
        {
          ListCatalog lists = new ListCatalog(this.connection.connect(null, null, null));
          if (lists.contains(list.toLowerCase()))
          {
            this.params.set("list", lists.getProperty(list.toLowerCase(), "internaltablename"));
            this.params.set("ListDisplayName", list);
          }
        }
        catch (Exception ex)
        {
          throw ErrorBuilder.create("SharePoint Exception", ExceptionUtil.getMessage(ex), new Object[0]);
        }
      }
      // Statements that take their rows from another query are refused, naming the statement's
      // table.
      if (isBatchOperation()) {
        throw ErrorBuilder.create("SharePoint Exception", ErrorBuilder.format("The batch operation is not supported for the '{0}' table.", new Object[] { this.statement.getTable().getTableName() }), new Object[0]);
      }
      // An empty operation name is rejected here, after the library and list rewriting has already
      // run.
      if (PlatformUtil.isNullOrEmpty(context.getInput("operationname"))) {
        throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] { "operationname" });
      }
      // Passes the paging token from the incoming rows@next input on as the nextpage parameter.
      this.params.set("nextpage", this.params.get("rows@next"));
      
      // Uses the list parameter after the rewrite above, so columns are looked up by the internal
      // table name when the catalog knew the list.
      fillColumns(this.params.get("list"), this.params);
      
      // Rows left over from an earlier call are dropped, so only this run's rows reach paginate.
      this.rows.clear();
      
      ((OperationRunner)context).run(createOperation(operationName), this.params, this);
      // With a row limit such as LIMIT 100, lastPageMarker becomes 100.
      if ((this.statement != null) && (this.statement.getLimitClause() != null) && (this.statement.getLimitClause().getRowLimit() != null)) {
        this.lastPageMarker = this.statement.getLimitClause().getRowLimitValue();
      }
    }
    paginate();
  }
  
  /**
   * For each collected row, copies its values into the current output row, sets rows@next from the
   * row's nextpage, and commits. A nextpage of exactly two lines whose second line equals
   * lastPageMarker commits that row without setting rows@next and stops, skipping later rows. For
   * example, with LIMIT 100, "token\n100" ends paging.
   */
  public void paginate()
    throws ConnectorException
  {
    for (int i = 0; i < this.rows.size(); i++)
    {
      ParamSet ps = (ParamSet)this.rows.get(i);
      ((ParamRow)this.output.current()).getParams().putAll(ps.getValues());
      
      if (!PlatformUtil.isNullOrEmpty(ps.getValue("nextpage")))
      {
        String[] tokens = PlatformUtil.split(ps.getValue("nextpage"), "\n");
        // a next-page marker pointing at the last page ends paging
        if ((tokens.length == 2) && (PlatformUtil.toInt(tokens[1]) == this.lastPageMarker))
        {
          this.output.commitRow();
          return;
        }
      }
      this.output.set("rows@next", ps.getValue("nextpage"));
      this.output.commitRow();
    }
  }
  
  @Override
  public String getDescription()
  {
    return "";
  }
  
  /**
   * The running operation calls this for each result. Only its ParamSet is kept, and the cast
   * requires a ParamRow.
   */
  @Override
  public void addRow(RequestParams params)
    throws ConnectorException
  {
    ParamSet ps = ((ParamRow)params).getParams();
    this.rows.add(ps);
  }
  
  /**
   * Checks only the first clause present, in the order UPDATE, DELETE, INSERT. The statement is
   * true when that clause draws rows from a source query or a SELECT.
   */
  private boolean isBatchOperation()
  {
    if (this.statement != null)
    {
      if (this.statement.getUpdateClause() != null) {
        return this.statement.getUpdateClause().getSourceQuery() != null;
      }
      if (this.statement.getDeleteClause() != null) {
        return this.statement.getDeleteClause().getSourceQuery() != null;
      }
      if (this.statement.getInsertClause() != null) {
        return this.statement.getInsertClause().getSelectQuery() != null;
      }
    }
    return false;
  }
  
  /**
   * Runs only for INSERT or UPDATE. Each writable column of the list is set under its internal
   * column name, or under its own name when it has none. The value is empty text when the
   * statement names the column as empty, and otherwise the statement's value. A column with
   * neither is left unset, and read-only columns are skipped.
   */
  private void fillColumns(String list, RequestParams rp)
    throws ConnectorException
  {
    if ((this.statement == null) || ((this.statement.getInsertClause() == null) && (this.statement.getUpdateClause() == null))) {
      return;
    }
    // The comma-separated empty-column names are lowercased so that the lookup below matches them
    // against lowercased column names.
    Vector columnsList = PlatformUtil.toVector(sqlHelper.getEmptyColumnNames(statement.getTable()).toLowerCase().split(","));
    
    Column[] columns = EntityParser.getColumns((SharePointService)this.connection, (String) null, (String) null, list);
    
    CacheMap columnVal = statement.getTable().getColumnValues();
    for (Column column : columns) {
      String columnName = column.getName();
      
      if (!column.isReadOnly())
      {
        String value = EntityParser.findValue(columnVal, columnName);
        String internalName;
        if (PlatformUtil.isNullOrEmpty(column.getAttribute("internalcolumnname"))) {
          internalName = columnName;
        } else {
          internalName = column.getAttribute("internalcolumnname");
        }
        if (columnsList.indexOf(columnName.toLowerCase()) != -1) {
          rp.set(internalName, "");
        } else if (value != null) {
          rp.set(internalName, value);
        }
      }
    }
  }
}
