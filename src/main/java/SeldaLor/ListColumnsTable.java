/*
 * Builds the column metadata for a named list. execute looks the list up in the data source
 * catalog to get its internal table name, base template and version-view flag. It then refills the
 * shared columns vector through a columns request, whose addColumn callback puts key columns
 * first, and passes control to loadColumns. loadColumns filters those rows by data source options
 * and maps source types to data type names. It adds _ID companion columns for lookup-like types,
 * renames duplicate names and copies each result into a builder row.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ListColumnsTable
  extends MetadataTable
  implements TableProvider, Cursor
{
  /**
   * These are parallel arrays: the entry at index i of keyNames pairs with the same index of
   * keyValues, so isKeyPair needs both to have the same length.
   */
  private static String[] keyNames = { "title" };
  private static String[] keyValues = { "title" };
  /**
   * Assigned only when the catalog contains the list, otherwise it keeps its earlier value.
   */
  private boolean versionView = false;
  
  @Override
  public void execute(Context context)
    throws InfoException
  {
    initialize(context);
    String originalTableName = "";
    String listName = context.getProperty("List");
    properties.set("List", context.getProperty("List"));
    String baseTemplate = "";
    try
    {
      // Any failure during this lookup is rethrown below as one error built from the exception's
      // message.
      TableCatalog tableInfo = dataSource.getTableCatalog(null, null, listName, true);
      if (tableInfo.containsTable(listName))
      {
        properties.set("list", tableInfo.getAttribute(listName, "internaltablename"));
        properties.set("query:table", tableInfo.getAttribute(listName, "internaltablename"));
        // A missing base template defaults to the empty string, which the DocumentLibrary checks
        // in loadColumns compare against.
        baseTemplate = PlatformUtil.valueOrDefault(tableInfo.getAttribute(listName, "basetemplate"), "");
        versionView = PlatformUtil.toBoolean(tableInfo.getAttribute(listName, "isversionview"), false);
        if (versionView) {
          originalTableName = tableInfo.getAttribute(listName, "originaltablename");
        }
      }
    }
    catch (Exception e)
    {
      throw ErrorBuilder.create("SharePoint Exception", ErrorMessages.getMessage(e), new Object[0]);
    }
    String edition;
    // When the catalog gave no internal name, the caller's list name is used for both properties.
    if (PlatformUtil.isEmpty(properties.get("list")))
    {
      properties.set("list", listName);
      properties.set("query:table", listName);
    }
    // Rows from any earlier run are dropped, so the request's addColumn callbacks start from an
    // empty vector.
    columns.clear();
    // A version view with an empty original table name also takes the plain columns request.
    if ((!versionView) || (PlatformUtil.isEmpty(originalTableName)))
    {
      ((RequestContext)context).execute(new ColumnsRequest(), properties, this);
    }
    else
    {
      // The version request targets the original table, overwriting the internal name set above.
      properties.set("list", originalTableName);
      ((RequestContext)context).execute(new VersionColumnsRequest(), properties, this);
      edition = properties.get("edition");
      boolean isOnline = (edition.equals("sharepointonline")) || (edition.equals("online"));
      if (isOnline)
      {
        // Online version views expose the version id and label as extra columns
        AuthSettings row = SettingsFactory.create();
        row.set("hidden", "false");
        row.set("iskey", "false");
        row.set("isreadonly", "true");
        row.set("name", "VersionID");
        row.set("displayname", "Version ID");
        row.set("description", "The version id of current item.");
        row.set("type", "integer");
        row.set("IsNullable", "true");
        // These rows are appended after the request has run, so they follow every requested
        // column.
        columns.add(row);
        
        row = SettingsFactory.create();
        row.set("hidden", "false");
        row.set("iskey", "false");
        row.set("isreadonly", "true");
        row.set("name", "VersionLabel");
        row.set("displayname", "Version Label");
        row.set("description", "The version label of current item.");
        row.set("type", "text");
        row.set("IsNullable", "true");
        columns.add(row);
      }
    }
    // Runs only after all raw rows, including the added version rows, are in columns.
    loadColumns(listName, baseTemplate);
  }
  
  public void loadColumns(String listName, String baseTemplate)
    throws InfoException
  {
    ArrayList result = new ArrayList();
    Hashtable table = new Hashtable();
    boolean showhidden = PlatformUtil.toBoolean(dataSource.getProperty("showhiddencolumns"), false);
    boolean showPredefined = PlatformUtil.toBoolean(dataSource.getProperty("showpredefinedcolumns"), true);
    boolean useSimpleNames = PlatformUtil.toBoolean(dataSource.getProperty("usesimplenames"), false);
    boolean includeLookups = PlatformUtil.toBoolean(dataSource.getProperty("IncludeLookupColumns"), true);
    boolean useDisplayNames = PlatformUtil.toBoolean(dataSource.getProperty("usedisplaynames"), false);
    boolean createIdColumns = PlatformUtil.toBoolean(dataSource.getProperty("createidcolumns"), true);
    boolean appendInternal = PlatformUtil.toBoolean(dataSource.getProperty("appendInternalName"), false);
    // An unset or empty value becomes calculated after lowercasing, and that value turns off the
    // calculated-type override below.
    String calculatedType = dataSource.getProperty("calculateddatatype");
    if (PlatformUtil.isEmpty(calculatedType)) {
      calculatedType = "Calculated";
    }
    calculatedType = calculatedType.toLowerCase();
    for (int i = 0; i < columns.size(); i++)
    {
      AuthSettings originalColumn = (AuthSettings)columns.get(i);
      boolean isKey = PlatformUtil.toBoolean(originalColumn.get("iskey"), false);
      boolean hidden = PlatformUtil.toBoolean(originalColumn.get("hidden"), false);
      boolean fromBaseType = PlatformUtil.toBoolean(originalColumn.get("frombasetype"), false);
      int columnsize = PlatformUtil.toInt(originalColumn.get("columnsize"), 0);
      String columnName = originalColumn.get("displayname");
      String ocn = originalColumn.get("name");
      // The display name is used only when usedisplaynames is on and the name is non-empty.
      // Otherwise the internal name is used.
      if ((PlatformUtil.isEmpty(columnName)) || (!useDisplayNames)) {
        columnName = ocn;
      }
      // Skip display names that clash with key names, then hidden or predefined columns unless requested
      if (((!useDisplayNames) || 
        ((useDisplayNames) && ((!isKeyName(columnName)) || ((isKeyName(columnName)) && (isKeyPair(columnName, ocn)))))) && 
        ((isKey) || 
        ((baseTemplate.equals("DocumentLibrary")) && (columnName.toLowerCase().equals("fileref"))) || 
        (((!hidden) || (showhidden)) && ((!fromBaseType) || (showPredefined)))))
      {
        // Reached when, with display names on, the name is not title or its internal name is also
        // title. The row must also be a key, a DocumentLibrary FileRef, or visible or shown by
        // option and not predefined unless shown. With the defaults, a hidden non-key column is
        // skipped. Names are normalised only after this check.
        if (useSimpleNames) {
          columnName = PlatformUtil.toSimpleName(columnName);
        } else {
          columnName = PlatformUtil.toValidName(columnName);
        }
        String type = originalColumn.get("type");
        String lowerType = type.toLowerCase();
        
        AuthSettings temp = builder.createColumn();
        // With IncludeLookupColumns false, user and lookup columns are dropped along with their
        // _ID companions.
        if (((!lowerType.equals("user")) && (!lowerType.equals("lookup"))) || (includeLookups))
        {
          temp.set("BaseCatalogName", dataSource.getCatalogName());
          temp.set("BaseSchemaName", dataSource.getSchemaName());
          temp.set("hidden", PlatformUtil.formatBoolean(hidden));
          temp.set("other:frombasetype", PlatformUtil.formatBoolean(fromBaseType));
          temp.set("other:datasourcedatatype", originalColumn.get("type"));
          temp.set("other:displayname", columnName);
          // FileRef in a document library is marked as a key even when the source row is not one.
          if ((baseTemplate.equals("DocumentLibrary")) && (columnName.toLowerCase().equals("fileref"))) {
            temp.set("IsKey", "true");
          } else {
            temp.set("IsKey", PlatformUtil.formatBoolean(isKey));
          }
          // basename is always writable, whatever its readonly attribute says.
          if (PlatformUtil.equalsIgnoreCase("basename", ocn)) {
            temp.set("IsReadOnly", "false");
          } else {
            temp.set("IsReadOnly", PlatformUtil.formatBoolean(PlatformUtil.toBoolean(originalColumn.get("readonly"), false)));
          }
          temp.set("internalcolumnname", ocn);
          temp.set("ColumnName", columnName);
          
          temp.set("Description", columnName + " of type " + originalColumn.get("type"));
          // The configured calculated type wins for every calculated column. Only with the default
          // do calculated number, currency and datetime types reach their mapped types. Other
          // calculated types become strings.
          if ((lowerType.startsWith("calculated")) && (!calculatedType.equals("calculated")))
          {
            temp.set("DataTypeName", calculatedType);
          }
          else if ((lowerType.equals("number")) || (lowerType.equals("calculated(number)")))
          {
            temp.set("DataTypeName", "double");
          }
          else if ((lowerType.equals("currency")) || (lowerType.equals("calculated(currency)")))
          {
            temp.set("DataTypeName", "decimal");
          }
          else if (((lowerType.equals("integer")) || (lowerType.equals("counter"))) && 
            (!listName.toLowerCase().equals("calendar")))
          {
            // Reached for integer and counter columns unless the list is named calendar; on
            // calendar they fall to string.
            temp.set("DataTypeName", "int");
          }
          else if (lowerType.equals("boolean"))
          {
            temp.set("DataTypeName", "boolean");
          }
          else if ((lowerType.equals("datetime")) || (lowerType.equals("calculated(datetime)")))
          {
            temp.set("DataTypeName", "datetime");
          }
          else if (lowerType.equals("note"))
          {
            temp.set("DataTypeName", "string");
            // The size is Integer.MAX_VALUE.
            temp.set("ColumnSize", "2147483647");
          }
          else if (lowerType.equals("text"))
          {
            temp.set("DataTypeName", "string");
            temp.set("ColumnSize", "255");
          }
          else
          {
            temp.set("DataTypeName", "string");
            // The source size is kept only when positive; its default of 0 leaves ColumnSize
            // unset.
            if (columnsize > 0) {
              temp.set("ColumnSize", PlatformUtil.formatInt(columnsize));
            }
          }
          // On a list named pages, the page content columns get size 10000, replacing any size set
          // above.
          if ((listName.toLowerCase().equals("pages")) && 
            ((PlatformUtil.toSimpleName(columnName).toLowerCase().equals("page_content")) || (PlatformUtil.toSimpleName(columnName).toLowerCase().equals("publishingpagecontent")))) {
            temp.set("ColumnSize", "10000");
          }
          // Only key columns are non-nullable.
          temp.set("IsNullable", PlatformUtil.formatBoolean(!isKey));
          result.add(temp);
          
          // Columns are grouped by lookup key so that names colliding under toLookupKey can be
          // renumbered below.
          String key = PlatformUtil.toLookupKey(columnName);
          if (table.get(key) != null) {
            ((ArrayList)table.get(key)).add(temp);
          } else {
            ArrayList array = new ArrayList();
            array.add(temp);
            table.put(key, array);
          }
          // The companion int column shares the internal name, copies filterable, and joins the
          // same duplicate grouping under its own _ID name.
          if ((createIdColumns) && ((lowerType.equals("lookupmulti")) || (lowerType.equals("lookup")) || (lowerType.equals("user")) || (lowerType.equals("taxonomyfieldtype"))))
          {
            temp = builder.createColumn();
            String idColumnName = columnName + "_ID";
            temp.set("BaseCatalogName", dataSource.getCatalogName());
            temp.set("BaseSchemaName", dataSource.getSchemaName());
            temp.set("hidden", PlatformUtil.formatBoolean(hidden));
            temp.set("other:frombasetype", PlatformUtil.formatBoolean(fromBaseType));
            temp.set("other:datasourcedatatype", originalColumn.get("type") + "_id");
            temp.set("other:displayname", idColumnName);
            temp.set("Filterable", originalColumn.get("filterable"));
            temp.set("IsKey", PlatformUtil.formatBoolean(isKey));
            temp.set("IsReadOnly", PlatformUtil.formatBoolean(PlatformUtil.toBoolean(originalColumn.get("readonly"), false)));
            
            temp.set("internalcolumnname", ocn);
            temp.set("ColumnName", idColumnName);
            
            temp.set("Description", "The id value of " + ocn + ".");
            temp.set("DataTypeName", "int");
            temp.set("IsNullable", PlatformUtil.formatBoolean(!isKey));
            result.add(temp);
            
            key = PlatformUtil.toLookupKey(idColumnName);
            if (table.get(key) != null)
            {
              ((ArrayList)table.get(key)).add(temp);
            }
            else
            {
              ArrayList temparray = new ArrayList();
              temparray.add(temp);
              table.put(key, temparray);
            }
          }
        }
      }
    }
    // Make duplicated column names unique
    Enumeration enumeration = table.keys();
    String dupcolumn;
    while (enumeration.hasMoreElements())
    {
      String keyname = (String)enumeration.nextElement();
      if (((ArrayList)table.get(keyname)).size() > 1)
      {
        ArrayList duplicated = (ArrayList)table.get(keyname);
        for (int i = 0; i < duplicated.size(); i++)
        {
          AuthSettings col = (AuthSettings)duplicated.get(i);
          dupcolumn = col.get("other:displayname");
          // With appendInternalName and display names both on, predefined duplicates get their
          // internal name appended. Any other duplicate after the first gets its 1-based position,
          // so three Title columns become Title, Title2 and Title3.
          if ((appendInternal) && (useDisplayNames) && (PlatformUtil.toBoolean(col.get("other:frombasetype"), false))) {
            dupcolumn = dupcolumn + "_" + col.get("internalcolumnname");
          } else if (i > 0) {
            dupcolumn = dupcolumn + (i + 1);
          }
          // This changes the same objects that result holds, so the output loop sees the new
          // names.
          col.set("other:displayname", dupcolumn);
          col.set("ColumnName", dupcolumn);
        }
      }
    }
    // Output follows result order, which is the order of columns, not the hashtable's key order.
    Iterator iterator = result.iterator();
    while (iterator.hasNext())
    {
      AuthSettings col = (AuthSettings)iterator.next();
      AuthSettings nc = builder.newRow();
      // Each prepared column is copied into a new builder row, which is then committed.
      nc.setCopyPattern("*");
      nc.copyFrom(col);
      builder.commitRow();
    }
  }
  
  @Override
  public String getDescription()
  {
    return "";
  }
  
  /**
   * keyNames holds one entry, so this is true only for title, in any case.
   */
  private boolean isKeyName(String name)
  {
    boolean result = false;
    for (int i = 0; i < keyNames.length; i++) {
      result |= name.equalsIgnoreCase(keyNames[i]);
    }
    return result;
  }
  
  /**
   * True only when name and value match at the same index, such as display name Title with
   * internal name title.
   */
  private boolean isKeyPair(String name, String value)
  {
    boolean result = false;
    for (int i = 0; i < keyNames.length; i++) {
      result |= (name.equalsIgnoreCase(keyNames[i])) && (value.equalsIgnoreCase(keyValues[i]));
    }
    return result;
  }
  
  @Override
  public void addColumn(AuthSettings info)
    throws InfoException
  {
    // Key rows go to the front, so several keys end up in reverse order of arrival.
    if (PlatformUtil.toBoolean(info.get("iskey"), false)) {
      columns.insertElementAt(info, 0);
    } else {
      columns.add(info);
    }
  }
}
