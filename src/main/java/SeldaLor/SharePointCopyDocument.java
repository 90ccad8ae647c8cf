/*
 * Runs a document copy operation between two libraries, sending the library, document and new
 * names plus an optional ReturnID flag, and publishes the result and, when requested, the copy's
 * ID and properties as outputs. onResponse serves two requests: while queryPending is false it
 * treats the response as the copy result and completes the context, and afterwards it stores the
 * response for queryItems. When metadata names are given and a document ID is known, execute reads
 * those columns from the source item through a list query and writes their values onto the copy.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SharePointCopyDocument
  implements ResponseCallback, Cursor
{
  private String documentId = "";
  private boolean queryPending = false;
  private RequestParams pendingResponse;
  private Context context;
  private boolean returnIdRequested = false;

  @Override
  public void onResponse(RequestParams response)
    throws InfoException
  {
    if (!this.queryPending)
    {
      // Casts the copy response to ResultResponse; the ID read here is the value that execute
      // checks before copying metadata.
      ParamSet params = ((ResultResponse)response).getParams();

      this.context.setOutput("result", params.getValue("result"));
      this.documentId = params.getValue("ID");
      if (this.returnIdRequested)
      {
        this.context.setOutput("ID", this.documentId);
        this.context.setOutput("_dlc_DocId", params.getValue("_dlc_DocId"));
        this.context.setOutput("_dlc_DocIdUrl", params.getValue("_dlc_DocIdUrl"));
        this.context.setOutput("vti_author", params.getValue("vti_author"));
        this.context.setOutput("vti_etag", params.getValue("vti_etag"));
        this.context.setOutput("FileRef", params.getValue("FileRef"));
      }
      this.context.complete();
    }
    else
    {
      // the metadata query is running; its response is read in queryItems
      this.pendingResponse = response;
    }
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void execute(Context context)
    throws InfoException
  {
    this.context = context;

    String library = context.getString("library");
    ConnectionContext connection = (ConnectionContext)context.getObject("connection");
    // The subsite property comes from the source library for the copy and the query, and is
    // switched to the target library before the metadata update.
    connection.setProperty("_subsite", SharePointUtil.getSubsite(library));

    this.queryPending = false;
    RequestParams request = RequestParamsFactory.create();
    this.returnIdRequested = PlatformUtil.toBoolean(context.getString("ReturnID"), false);
    int metadataCount = context.getCount("MetadataName");

    if (this.returnIdRequested)
      request.put("ReturnID", "True");
    String newLibrary = context.getString("NewLibrary");
    String documentName = context.getString("DocumentName");

    request.put("Library", library);
    request.put("list", library);
    request.put("DocumentName", documentName);
    request.put("NewDocumentName", context.getString("NewDocumentName"));
    request.put("NewLibrary", newLibrary);
    request.put("NewList", newLibrary);
    request.put("operationname", "spsCopyDocument");
    ((OperationRunner)context).submit(new CopyDocumentHandler(), request, this);
    // Because this is set only after submit, a copy response delivered during submit is handled as
    // the copy result, while later responses are kept for queryItems.
    this.queryPending = true;

    // the metadata goes to the copy only when the copy's ID came back
    if (metadataCount > 0 && !PlatformUtil.isEmpty(this.documentId)) {
      ArrayList names = new ArrayList();
      // A single MetadataName value is split into several names by splitNames; if splitting
      // throws, the whole value is used as one name, and multiple values are read by index
      // instead.
      if (metadataCount == 1) {
        String metadataName = context.getString("MetadataName");
        try {
          String[] splitNames = SharePointUtil.splitNames(context, metadataName);
          for (int j = 0; j < splitNames.length; j++)
            names.add(splitNames[j]);
        }
        catch (Exception e) {
          names.add(metadataName);
        }
      }
      else {
        for (int k = 0; k < metadataCount; k++) {
          names.add(context.getIndexedString("MetadataName", k));
        }
      }
      Hashtable values = queryItems(context, library, names, documentName);
      connection.setProperty("_subsite", SharePointUtil.getSubsite(newLibrary));
      SharePointUtil.updateMetadata(context, newLibrary, values, this.documentId);
    }
  }

  private Hashtable<String, String> queryItems(Context context, String library, ArrayList<String> names, String documentName)
    throws InfoException
  {
    try
    {
      // Builds the query with the Sqlite dialect, selecting the requested columns from the
      // library's table where Name equals the document name, so names Title and Owner give a
      // select of those two columns filtered on Name; the encoded SQL goes into the context value
      // "query" before the spsListItems operation is submitted.
      RequestParams request = RequestParamsFactory.create();
      String table = SharePointUtil.getTableName(library);
      request.put("operationname", "spsListItems");
      request.put("table", table);

      DatabaseDialect dialect = DatabaseDialect.forName("Sqlite");
      dialect.setSource((Node)new BaseReference((Options) null));
      QualifiedName tableName = new QualifiedName(table);
      CacheMap columns = new CacheMap<>();
      Iterator<String> iterator = names.iterator();
      while (iterator.hasNext()) {
        String name = iterator.next();
        columns.add(new ColumnReference(name));
      }

      dialect.setTable(tableName);
      dialect.setColumns(columns);
      dialect.setCondition(new Comparison(new ColumnReference("Name"), ComparisonOperator.EQUAL, new TypedLiteral(new TypedValue(DataType.STRING, documentName))));

      context.setValue("query", QueryEncoder.encode(dialect.toSql()));
      ((OperationRunner)context).submit(new ViewVersionHandler(), request, this);

      Hashtable values = new Hashtable<>();
      iterator = names.iterator();
      while (iterator.hasNext()) {
        String name = iterator.next();
        // Reads the response stored by onResponse; each requested name that has a value in that
        // response maps to it.
        Object value = this.pendingResponse.get(name);
        // Names with no value in the response are left out, so the table can have fewer entries
        // than names.
        if (value != null)
          values.put(name, value);
      }
      return values;
    }
    catch (Exception e) {
      // Any exception from building, submitting or reading is rethrown as the value
      // ErrorBuilder.build returns, carrying ExceptionUtil's description of the cause.
      throw ErrorBuilder.build("SharePoint Exception", ExceptionUtil.describe(e), new Object[0]);
    }
  }
}
