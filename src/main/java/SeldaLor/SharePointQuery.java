/*
 * Runs a query against a SharePoint list and writes its results as rows. execute resolves the
 * list's metadata into the shared properties, groups the list's columns by lowercase internal
 * name, and fills in filter, field and paging settings. It then runs the context as a
 * QueryExecutor with this object as the cursor. addParams collects ParamSets into paramSets, and
 * buildRows turns each one into a row with extra system columns. A counter kept in the context's
 * state store under "rowspushed" is reused across executions, so the row limit applies to all rows
 * pushed through that store.
 */
package SeldaLor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class SharePointQuery
  extends AbstractQuery
  implements ParamSource, Cursor
{
  /**
   * -1 means no limit; it is set from the session's row limit only when the limit's text form is
   * present.
   */
  private int rowLimit = -1;
  /**
   * The same object sits in the state store, so other executions using that store see and raise
   * the same count.
   */
  Counter rowsPushed;
  /**
   * Maps a lowercased internal column name to a Vector of display names; columnTypes holds the
   * matching data-source types at the same positions.
   */
  private Hashtable columnNames = new Hashtable();
  private Hashtable columnTypes = new Hashtable();
  boolean isEventsTemplate = false;
  /**
   * Set for online editions when the item count reaches 4950, and passed to CamlBuilder.
   */
  boolean isLargeList = false;
  
  @Override
  public void execute(Context context)
    throws InfoException
  {
    init(context);
    
    QualifiedName qn = session.getConnection().getQualifiedName();
    String edition = ValueUtil.orDefault(properties.getProperty("edition"), "");
    String name = qn.getName();
    
    // The counter is stored the first time and reused afterwards; prc is a snapshot taken before
    // this run pushes any rows.
    StateStore ss = (StateStore)context.getAttribute("statestore");
    rowsPushed = ss.getCounter("rowspushed");
    if (rowsPushed == null)
    {
      rowsPushed = new IntCounter();
      ss.put("rowspushed", rowsPushed);
    }
    int prc = ((IntCounter)rowsPushed).getCount();
    
    properties.setProperty("tablename", name);
    Boolean external = Boolean.valueOf(false);
    try
    {
      ListMetadata lm = source.getListMetadata(
        qn.getSite(), 
        qn.getList(), 
        name);
      if (lm.exists(name))
      {
        // The internal table name becomes both the list and the query table; if the list is still
        // empty after this block, the plain name is used for both.
        properties.setProperty("list", lm.getProperty(
          name, 
          "internaltablename"));
        
        properties.setProperty("query:table", lm.getProperty(
          name, 
          "internaltablename"));
        
        String basetemplate = ValueUtil.orDefault(
          lm.getProperty(name, "basetemplate"), 
          "");
        // Events lists ask for expanded recurrences and switch buildRows to its page-size check;
        // external lists start paged unless a continuation marker is given.
        if (basetemplate.equals("Events"))
        {
          properties.setProperty("expandrecurrence", "True");
          isEventsTemplate = true;
        }
        else if (basetemplate.equals("ExternalList"))
        {
          external = Boolean.valueOf(true);
        }
        if ((edition.equals("sharepointonline")) || 
          (edition.equals("online")))
        {
          int count = ValueUtil.getInt(
            lm.getProperty(name, "itemcount"), 
            0);
          if (count >= 4950) {
            isLargeList = true;
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure is rethrown under a common title carrying the underlying message; the two
      // later catch blocks do the same.
      throw ErrorBuilder.create(
        "SharePoint Exception", 
        ExceptionUtils.getMessage(ex), new Object[0]);
    }
    if (ValueUtil.isEmpty(properties.getProperty("list")))
    {
      properties.setProperty("list", name);
      properties.setProperty("query:table", name);
    }
    if (!ValueUtil.isEmpty(context.getParameter("id"))) {
      properties.setProperty(
        "rec:id", 
        context.getParameter("id"));
    }
    if ((session != null) && 
      (session.getSettings().getRowLimitText() != null)) {
      rowLimit = session.getSettings().getRowLimit();
    }
    // A continuation marker from a previous page wins over the external-list default.
    if (!ValueUtil.isEmpty(properties.getProperty("rows@next"))) {
      properties.setProperty(
        "itemmarker", 
        properties.getProperty("rows@next"));
    } else if (external.booleanValue()) {
      properties.setProperty("itemmarker", "Paged=TRUE");
    }
    // Once the stored count already meets the limit, nothing is queried and no rows are written.
    if ((rowLimit > -1) && 
      (prc >= rowLimit)) {
      return;
    }
    // Rebuilt on every call so buildRows sees only this list's columns.
    columnNames.clear();
    columnTypes.clear();
    try
    {
      for (Column c : EntityParser.getColumns(
        (SharePointService)source, 
        qn.getSite(), 
        qn.getList(), 
        qn.getName()))
      {
        String name2 = ValueUtil.orDefault(
          c.getAttribute("internalcolumnname"), 
          c.getValue());
        // Columns whose internal names match case-insensitively share one entry; their display
        // names and types are appended in step, so position p in both Vectors describes the same
        // column.
        if (columnNames.containsKey(name2.toLowerCase()))
        {
          Vector names = (Vector)columnNames.get(name2.toLowerCase());
          Vector types = (Vector)columnTypes.get(name2.toLowerCase());
          names.add(c.getValue());
          types.add(c.getAttribute(
            "other:datasourcedatatype"));
        }
        else
        {
          Vector names = new Vector();
          Vector types = new Vector();
          names.add(c.getValue());
          types.add(c.getAttribute(
            "other:datasourcedatatype"));
          
          columnNames.put(name2.toLowerCase(), names);
          columnTypes.put(name2.toLowerCase(), types);
        }
        // Overwritten on each pass, so it ends up holding the last column's internal name.
        properties.setProperty("internalname#", name2);
      }
    }
    catch (Exception ex)
    {
      throw ErrorBuilder.create(
        "SharePoint Exception", 
        ExceptionUtils.getMessage(ex), new Object[0]);
    }
    // Lookup columns are included unless the source setting turns them off.
    boolean includeLookup = ValueUtil.getBoolean(
      source.getSetting("IncludeLookupColumns"), true);
    try
    {
      ListItems items = new ListItems(EntityParser.getColumns(
        (SharePointService)source, 
        qn.getSite(), 
        qn.getList(), 
        session.getConnection().getListInfo(qn.getName())));
      
      // A view id marks the query as a non-default view for CamlBuilder.
      boolean isDefaultView = true;
      if (!ValueUtil.isEmpty(properties.getProperty("viewid"))) {
        isDefaultView = false;
      }
      // An explicit CAML query or select list from the caller is used as given; otherwise
      // CamlBuilder generates it from the columns and settings.
      if (!ValueUtil.isEmpty(properties.getProperty("CAMLQuery"))) {
        properties.setProperty("filter", 
          properties.getProperty("CAMLQuery"));
      } else {
        properties.setProperty("filter", CamlBuilder.build("CAMLQuery", 
          session.getSettings(), items, 
          properties.getProperty("edition"), isDefaultView, 
          isLargeList, includeLookup));
      }
      if (!ValueUtil.isEmpty(context.getParameter("SPSelectColumns"))) {
        properties.setProperty("fields", 
          context.getParameter("SPSelectColumns"));
      } else {
        properties.setProperty("fields", CamlBuilder.build(
          "SPSelectColumns", 
          session.getSettings(), 
          items, 
          properties.getProperty("edition"), 
          isDefaultView, 
          isLargeList, includeLookup));
      }
    }
    catch (Exception ex)
    {
      throw ErrorBuilder.create(
        "SharePoint Exception", 
        ExceptionUtils.getMessage(ex), new Object[0]);
    }
    if (!ValueUtil.isEmpty(context.getParameter("QueryOptions"))) {
      properties.setProperty("queryoptions", 
        context.getParameter("QueryOptions"));
    }
    if (!ValueUtil.isEmpty(source.getSetting("pagesize")))
    {
      // The page size is cut so this page cannot pass the row limit: a limit of 100, with 80
      // already pushed and a page size of 50, gives maxresults 20.
      int pagesize = ValueUtil.getInt(source.getSetting("pagesize"), 
        -1);
      if ((rowLimit > -1) && 
        (prc + pagesize > rowLimit)) {
        pagesize = rowLimit - prc;
      }
      properties.setProperty("maxresults", pagesize + "");
    }
    // Cleared first so addParams collects only this query's results.
    paramSets.clear();
    QueryExecutor qe = (QueryExecutor)context;
    qe.execute(new RowSink(), properties, this);
    
    buildRows();
  }
  
  /**
   * Writes one row per collected ParamSet until the shared counter reaches the row limit; after
   * that, the remaining sets are skipped.
   */
  public void buildRows()
    throws InfoException
  {
    boolean end = false;
    // Used only for the events-list check; it is 1000 unless the source sets a page size.
    int pagesize = 1000;
    
    boolean includelid = ValueUtil.getBoolean(
      source.getSetting("createidcolumns"), true);
    if (!ValueUtil.isEmpty(source.getSetting("pagesize"))) {
      pagesize = ValueUtil.toInteger(source.getSetting("pagesize"));
    }
    HashMap headersHash = new HashMap();
    // Each display name gets the next slot in the Hashtable's key order, then rows@next and the
    // system columns follow: three names give slots 0 to 2, rows@next 3 and, if none clash,
    // modifiedby through moderationstatus 4 to 8.
    int index = 0;
    Enumeration e = columnNames.keys();
    while (e.hasMoreElements())
    {
      Vector names = (Vector)columnNames.get(e.nextElement());
      for (int i = 0; i < names.size(); i++)
      {
        headersHash.put(ValueUtil.normalize((String)names.get(i)), 
          Integer.valueOf(index));
        index++;
      }
    }
    headersHash.put("rows@next", Integer.valueOf(index++));
    
    HashMap fullHeader = addSystemColumns(headersHash);
    for (int t = 0; t < paramSets.size(); t++) {
      if (!end)
      {
        ParamSet ps = paramSets.get(t);
        Vector fieldNames = ps.getFieldNames("*");
        
        Vector rowData = new Vector();
        // Pre-sized with nulls, so any column the ParamSet lacks stays empty.
        rowData.setSize(fullHeader.size());
        writer.getRowWriter().setHeaders(fullHeader);
        for (int i = 0; i < fieldNames.size(); i++)
        {
          String thisField = (String)fieldNames
            .elementAt(i);
          // Only field names equal to a lowercased internal name are mapped; the others are
          // dropped.
          if (columnNames.containsKey(thisField))
          {
            Vector realName = (Vector)columnNames.get(thisField);
            Vector realType = (Vector)columnTypes.get(thisField);
            String value = ps.getValue(thisField);
            if (value != null) {
              // One value feeds every display column grouped under that internal name, and each
              // column converts it by its own type.
              for (int p = 0; p < realType.size(); p++)
              {
                String n = (String)realName.get(p);
                String c = ((String)realType.get(p)).toLowerCase();
                String v = value;
                int lookupindex = 0;
                if ((c.startsWith("calculated")) || (c.startsWith("computed")))
                {
                  // strip the type prefix of calculated values
                  v = 
                    v.replace("datetime;#", "");
                  v = 
                    v.replace("boolean;#", "");
                  v = v.replace("float;#", "");
                  v = v.replace("string;#", "");
                  // An error result ends the loop, so this column and the rest of the group stay
                  // null.
                  if (v.startsWith("error;#")) {
                    break;
                  }
                }
                else if (((includelid) && (c.equals("lookupmulti"))) || 
                  (c.equals("lookup")) || 
                  (c.equals("user")) || 
                  (c.equals("taxonomyfieldtype")))
                {
                  // keep the part after "id;#"
                  lookupindex = v.indexOf(";#");
                  if (lookupindex > 0) {
                    v = v.substring(lookupindex + 2);
                  }
                }
                else if ((includelid) && 
                  ((c.equals("user_id")) || (c.equals("lookup_id")) || (c.equals("taxonomyfieldtype_id")) || (c.equals("lookupmulti_id"))))
                {
                  // keep only the numeric id before ";#"
                  lookupindex = v.indexOf(";#");
                  if (lookupindex > 0)
                  {
                    v = v.substring(0, lookupindex);
                    if (!ValueUtil.isNumeric(v)) {
                      v = null;
                    }
                  }
                  else
                  {
                    v = null;
                  }
                }
                else if (ValueUtil.isSameType("file", c))
                {
                  lookupindex = v.indexOf(";#");
                  if (lookupindex > 0) {
                    v = v.substring(lookupindex + 2);
                  }
                }
                rowData.set(((Integer)fullHeader
                  .get(ValueUtil.normalize(n))).intValue(), v);
                
                // System values are applied after the plain value, so a system column can
                // overwrite a list column that normalizes to the same name.
                rowData = addSystemValue(fullHeader, rowData, 
                  n, v);
              }
            }
          }
        }
        // Checked before pushing: with a limit of 2 and 2 rows already pushed, this set and every
        // later one is skipped.
        if ((rowLimit > -1) && (((IntCounter)rowsPushed).getCount() >= rowLimit)) {
          end = true;
        }
        if (!end)
        {
          // Non-events rows carry the page's item marker in rows@next. Events lists instead fail
          // on the row whose count equals the page size, unless a row limit of that many rows or
          // fewer is set: with page size 1000 and no limit, the 1000th row throws.
          if (!isEventsTemplate) {
            rowData.set(((Integer)fullHeader
              .get("rows@next")).intValue(), 
              ps.getValue("itemmarker"));
          } else if (((rowLimit <= 0) || (t + 1 < rowLimit)) && 
            (pagesize == t + 1)) {
            throw ErrorBuilder.create(
              "SharePoint Exception", 
              "There may be additional results to return that were missed by the query. Specify a higher page size to get all results.", 
              new Object[0]);
          }
        }
        if (!end)
        {
          ((IntCounter)rowsPushed).increment();
          writer.getRowWriter().writeRow(rowData);
          writer.endRow();
        }
      }
    }
  }
  
  /**
   * Each mapped system value is set in its own column; the other columns keep their places.
   */
  private Vector addSystemValue(HashMap fullHeader, Vector rowData, 
    String realName, String v)
    throws InfoException
  {
    // Matching is on the lowercased display name.
    realName = realName.toLowerCase();
    if (realName.equals("editor")) {
      rowData.set(((Integer)fullHeader
        .get("modifiedby")).intValue(), 
        resolveUser(v));
    } else if (realName.equals("author")) {
      rowData.set(((Integer)fullHeader
        .get("createdby")).intValue(), 
        resolveUser(v));
      // The author is also exposed as a writer property.
      writer.setProperty("createdby", resolveUser(v));
    } else if (realName.equals("_uiversionstring")) {
      rowData.set(((Integer)fullHeader
        .get("version")).intValue(), v);
    } else if (realName.equals("encodedabsurl")) {
      rowData.set(((Integer)fullHeader
        .get("absurl")).intValue(), v);
    } else if (realName.equals("_moderationstatus")) {
      // Status codes other than 0, 1 and 2 leave the column null.
      if (v.equals("0"))
      {
        rowData.set(((Integer)fullHeader
          .get("moderationstatus")).intValue(), 
          "Approved");
      }
      else if (v.equals("1"))
      {
        rowData.set(((Integer)fullHeader
          .get("moderationstatus")).intValue(), 
          "Rejected");
      }
      else if (v.equals("2"))
      {
        rowData.set(((Integer)fullHeader
          .get("moderationstatus")).intValue(), 
          "Pending");
      }
    }
    return rowData;
  }
  
  /**
   * Each system column is appended after the existing slots only when absent, so a list column
   * already normalized to one of these names keeps its own slot and receives the system value.
   */
  private HashMap addSystemColumns(HashMap headersHash)
  {
    int i = headersHash.size();
    if (!headersHash.containsKey("modifiedby")) {
      headersHash.put("modifiedby", Integer.valueOf(i++));
    }
    if (!headersHash.containsKey("createdby")) {
      headersHash.put("createdby", Integer.valueOf(i++));
    }
    if (!headersHash.containsKey("version")) {
      headersHash.put("version", Integer.valueOf(i++));
    }
    if (!headersHash.containsKey("absurl")) {
      headersHash.put("absurl", Integer.valueOf(i++));
    }
    if (!headersHash.containsKey("moderationstatus")) {
      headersHash.put("moderationstatus", Integer.valueOf(i++));
    }
    return headersHash;
  }
  
  @Override
  public String getDescription()
  {
    return "";
  }
  
  @Override
  public void addParams(RequestParams rp)
    throws InfoException
  {
    // Requires the params to be a ParamsHolder; buildRows treats every stored set as one row.
    ParamSet ps = ((ParamsHolder)rp).getParamSet();
    paramSets.add(ps);
  }
}
