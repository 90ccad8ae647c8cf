/*
 * Adds metadata rows that describe views. When StoredProceduresAsViews is set, each procedure that
 * returns a collection and takes no complex-type input becomes a view. When navigation properties
 * are exposed as views, the service metadata feed is fetched and each navigation property of each
 * entity set becomes a view named "set_property". Each row's values are appended in the column
 * order that mapColumnIndexes registers with the context's column mapping, then committed, so the
 * two must stay in step.
 */
package SeldaLor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class NavigationViews extends MetadataTable implements Cursor {
  public static final String SINGLE_NAV_KIND = "navigation_single";
  public static final String SET_NAV_KIND = "navigation_set";
  public static final String EXECUTE_AS_SP_KEY = "other:executeAsSP";

  public static final int BASE_SCHEMA_INDEX = 0;
  public static final int BASE_CATALOG_INDEX = 1;
  public static final int TABLE_NAME_INDEX = 2;
  public static final int PARENT_IS_SINGLE_INDEX = 3;
  public static final int TABLE_REAL_NAME_INDEX = 4;
  public static final int TABLE_HREF_INDEX = 5;
  public static final int TABLE_KIND_INDEX = 6;
  public static final int TABLE_TYPE_INDEX = 7;
  public static final int EXECUTE_AS_SP_INDEX = 8;
  public static final int PARENT_NAME_INDEX = 9;
  /**
   * Columns run from 0 to 9, so the parent name is also the last column.
   */
  public static final int LAST_COLUMN_INDEX = 9;

  protected boolean useSimpleNames = false;
  protected boolean sentinelFlag = false;
  protected boolean navigationPropertiesAsViews = false;
  /**
   * Maps lowercased column names to value positions and is handed to the context's column mapping.
   */
  private HashMap columnIndexByName = new HashMap();
  /** The href of each table the service lists, by its entity set name: a view's href is its parent's plus the property. */
  private Map<String, String> parentHrefs = new HashMap<>();

  public void setParentHrefs(Map<String, String> parentHrefs) {
    this.parentHrefs = parentHrefs;
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public void execute(Context context) throws ConnectorException {
    initialize(context);
    createViews(context);
  }

  public void createViews(Context context) throws ConnectorException {
    // A rejected request produces no rows.
    if (!RequestFilter.accepts(context)) {
      return;
    }

    mapColumnIndexes();
    context.getColumnMapping().setEnabled(true);
    context.getColumnMapping().setIndexes(columnIndexByName);

    if (connection.getBooleanProperty("StoredProceduresAsViews", false)) {
      createStoredProcedureViews();
    }

    if (StringUtil.isNullOrEmpty(serviceUrl)) {
      // Without a configured service URL, the "url" property is used; navigation hrefs are built
      // from it.
      serviceUrl = properties.get("url");
    }

    navigationPropertiesAsViews =
        connection.getBooleanProperty("NavigationPropertiesAsViews", navigationPropertiesAsViews);
    if (!navigationPropertiesAsViews) {
      // Fallback to the misspelled property name
      navigationPropertiesAsViews = connection.getBooleanProperty("NavigationProperitesAsViews", false);
    }

    if (navigationPropertiesAsViews) {
      AsyncCursor asyncCursor = new AsyncCursor();
      useSimpleNames = connection.getBooleanProperty("UseSimpleNames", false);

      // Runs the metadata request into the cursor, whose result feed lists the schemas and entity
      // sets.
      context.execute(asyncCursor, properties);

      Feed feed = asyncCursor.getResult();
      createNavigationViews(feed);

      // The detected OData version is recorded only if none was stored before.
      if (StringUtil.isNullOrEmpty(connection.getProperty("_DetectedODataVersion"))) {
        connection.setProperty("_DetectedODataVersion", "" + feed.version);
      }
    }
  }

  private void createStoredProcedureViews() {
    try {
      for (ProcedureInfo procedure :
          connection.getProcedures(connection.getCatalog(), connection.getSchema(), null)) {
        boolean hasResults = StringUtil.toBoolean(procedure.getAttribute("other:returnscollection"), false);

        // Only procedures that return a collection and take no complex-type input become views.
        if (hasResults
            && !StringUtil.toBoolean(procedure.getAttribute("other:containsComplexTypeInput"), false)) {
          Vector vector = rows.currentRow().getValues();

          if (vector.capacity() < 9) {
            vector.ensureCapacity(9);
          }

          String procedureName = procedure.getName();
          // Nine values fill positions 0 to 8: schema, catalog, escaped name, not single parent,
          // real name, empty href, set kind, "VIEW" and execute as procedure "true"; no parent
          // name is added.
          vector.add(connection.getSchema());
          vector.add(connection.getCatalog());
          vector.add(escapeName(useSimpleNames ? StringUtil.toSimpleName(procedureName) : procedureName));
          vector.add("false");
          vector.add(procedureName);
          vector.add("");
          vector.add(SET_NAV_KIND);
          vector.add("VIEW");
          vector.add("true");
          rows.commitRow();
        }
      }
    } catch (Exception e) {
      // Any failure stops the listing; rows committed before it remain, and the message is logged
      // only when a logger exists.
      if (connection.getLogger() != null) {
        connection.getLogger().log(3, "", StringUtil.getMessage(e));
      }
    }
  }

  private void mapColumnIndexes() {
    columnIndexByName.put("BaseSchemaName".toLowerCase(), 0);
    columnIndexByName.put("BaseCatalogName".toLowerCase(), 1);
    columnIndexByName.put("TableName".toLowerCase(), 2);
    // Entries are not inserted in column order, but each index matches the order in which the
    // create methods append values.
    columnIndexByName.put("TableType".toLowerCase(), 7);
    columnIndexByName.put("other:ParentIsSingle".toLowerCase(), 3);
    columnIndexByName.put("other:TableRealName".toLowerCase(), 4);
    columnIndexByName.put("other:TableHref".toLowerCase(), 5);
    columnIndexByName.put("other:TableKind".toLowerCase(), 6);
    columnIndexByName.put(EXECUTE_AS_SP_KEY.toLowerCase(), 8);
    columnIndexByName.put(ODataTableListing.TABLE_PARENT_NAME_KEY.toLowerCase(), 9);
  }

  private void createNavigationViews(Feed feed) throws ConnectorException {
    StringBuilder builder = new StringBuilder();

    Iterator iterator = feed.schemas.iterator();
    while (iterator.hasNext()) {
      for (EntitySet node : ((FeedSchema) iterator.next()).entitySets) {
        for (NavigationProperty property : node.entityType.navigationProperties) {
          Vector vector = rows.currentRow().getValues();

          if (vector.capacity() < 8) {
            vector.ensureCapacity(8);
          }

          builder.setLength(0);
          // Entity set "Orders" with property "Items" gives the view name "Orders_Items".
          builder.append(node.name).append("_").append(property.name);

          String viewName = builder.toString();
          vector.add(MetadataTable.resolveSchema(connection, properties));
          vector.add(connection.getCatalog());
          vector.add(escapeName(useSimpleNames ? StringUtil.toSimpleName(viewName) : viewName));
          // A row's ParentIsSingle value comes from the entity set, not from the property.
          vector.add(node.parentIsSingle ? "true" : "false");
          vector.add(viewName);

          builder.setLength(0);
          // The href is the parent set's own href (as the service lists it), else the service URL
          // plus "set", then "/property"; a "/" is added when the URL lacks one.
          if (parentHrefs.containsKey(node.name)) {
            builder.append(parentHrefs.get(node.name));
          } else {
            builder.append(serviceUrl).append(serviceUrl.endsWith("/") ? "" : "/").append(node.name);
          }
          builder.append("/").append(property.name);

          vector.add(builder.toString());
          // Collection-valued properties become set views, others single views.
          vector.add(property.isCollection ? SET_NAV_KIND : SINGLE_NAV_KIND);
          vector.add("VIEW");
          // Navigation views are not run as stored procedures; the entity set name fills the tenth
          // column, the parent name.
          vector.add("false");
          vector.add(node.name);
          rows.commitRow();
        }
      }
    }
  }
}
