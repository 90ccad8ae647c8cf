/*
 * Lists the tables of an OData service as nine-column rows and keeps each table's href for
 * NavigationViews, which execute runs after loadMetadata. A connection Url ending in $metadata has
 * the parsed document emit one row per entity set through addTableRows; any other Url runs a
 * TableListRequest that calls processRow per listed item, emitting each EntitySet or Singleton
 * whose title is new. putColumnIndexes fixes the lowercased column names to the positions these
 * rows fill. Both paths key tableHrefs by the name stripped to letters, digits and underscores.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ODataTableListing extends ODataOperation implements RowProcessor, Cursor {

	/**
	 * The first four keys are mapped by putColumnIndexes, lowercased, to positions 3 to 6.
	 */
	public static final String DEFAULT_REAL_NAME_KEY = "other:TableRealName";
	public static final String TABLE_HREF_KEY = "other:TableHref";
	public static final String TABLE_KIND_KEY = "other:TableKind";
	public static final String PARENT_IS_SINGLE_KEY = "other:ParentIsSingle";
	public static final String TABLE_PARENT_NAME_KEY = "other:TableParentName";
	public static final String CONTENT_TYPE_KEY = "other:ContentType";
	public static final String SUPPORTS_OFFSET_KEY = "other:SupportsOffset";

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void execute(Context context) throws ConnectorException {

		prepare(context);
		loadMetadata(context);
		// the navigation properties (NavigationPropertiesAsViews) and procedures (StoredProceduresAsViews) as views
		NavigationViews views = new NavigationViews();
		// Needs loadMetadata first: the metadata path or processRow fills tableHrefs.
		views.setParentHrefs(tableHrefs);
		views.execute(context);

	}

	public void loadMetadata(Context context) throws InfoException {

		// Returns before reading any setting when the validator rejects this context.
		if (!ContextValidator.shouldRun(context)) {
			return;
		}

		this.useSimpleNames = connection.getBoolean("UseSimpleNames", false);

		// A base of "svc" becomes "svc/" so table names append as a path segment; an empty base
		// stays as is.
		baseUrl = inputs.get("url");
		if (!PlatformUtil.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}

		// The test ignores case, so a Url ending "$METADATA" also takes this path.
		if (!PlatformUtil.isEmpty(connection.get("Url"))
				&& connection.get("Url").toLowerCase().endsWith("$metadata")) {
			Row row = ODataOperation.fetchMetadata(context, inputs);
			addTableRows(row, runContext, connection, baseUrl);
			Iterator<EntityContainerInfo> containerIt = row.containers.iterator();
			while (containerIt.hasNext()) {
				Iterator<EntitySetInfo> setIt = containerIt.next().entitySets.iterator();
				while (setIt.hasNext()) {
					EntitySetInfo rw = setIt.next();
					// Only letters, digits and underscores stay in the key: "Order Details"
					// becomes "OrderDetails", while the href keeps the raw name.
					tableHrefs.put(rw.name.replaceAll("[^\\p{L}\\p{N}_]", ""), baseUrl + rw.name);
				}
			}
			if (PlatformUtil.isEmpty(connection.get("_DetectedODataVersion"))) {
				connection.set("_DetectedODataVersion", ""+ row.version);
			}
		} else {
			inputs.put("addHeadersToOutput", "true");
			// Response headers go to the output; with this mode on and no token stored yet, the
			// request also asks for a CSRF token.
			if (sapMode && PlatformUtil.isEmpty(connection.get("_sapcsrftoken"))) {
				inputs.append("header:name", "X-CSRF-Token");
				inputs.append("header:value", "Fetch");
			}

			context.runOperation(new TableListRequest(), inputs, this);
		}
	}

	public static void addTableRows(Row row, Context context,
			ConnectionContext connectionContext, String serviceurl)
			throws InfoException {
		HashMap indexes = new HashMap();
		putColumnIndexes(indexes);
		context.getRow().setUseColumnIndexes(true);
		context.getRow().setColumnIndexes(indexes);

		Iterator<EntityContainerInfo> iterator = row.containers.iterator();
		while (iterator.hasNext()) {
			EntityContainerInfo cur = iterator.next();
			Iterator<EntitySetInfo> iterator2 = cur.entitySets.iterator();

			while (iterator2.hasNext()) {
				EntitySetInfo rw = iterator2.next();
				// Eight values fill positions 0 to 7: schema, catalog, the name twice, href, kind,
				// a null content type and "TABLE"; position 8, Description, gets none.
				Vector rowValues= new Vector();
				rowValues.add(ODataOperation.resolveSchemaName(connectionContext, context.getInputs()));
				rowValues.add(connectionContext.getCatalog());
				rowValues.add(rw.name);
				rowValues.add(rw.name);
				rowValues.add(serviceurl + rw.name);
				rowValues.add(rw.singleton ? "Singleton"
						: "EntitySet");
				rowValues.add(null);
				rowValues.add("TABLE");
				context.getRow().setValues(rowValues);
				context.emitRow();

			}
		}
	}

	public static void putColumnIndexes(HashMap indexes) {
		indexes.put("BaseSchemaName".toLowerCase(), 0);
		indexes.put("BaseCatalogName".toLowerCase(), 1);
		indexes.put("TableName".toLowerCase(), 2);
		indexes.put("TableType".toLowerCase(), 7);
		indexes.put(DEFAULT_REAL_NAME_KEY.toLowerCase(), 3);
		indexes.put(TABLE_HREF_KEY.toLowerCase(), 4);
		indexes.put(TABLE_KIND_KEY.toLowerCase(), 5);
		indexes.put(CONTENT_TYPE_KEY.toLowerCase(), 6);
		indexes.put("Description".toLowerCase(), 8);
	}

	protected void resetColumnIndexes() {
		putColumnIndexes(this.columnIndexMap);
	}

	@Override
	public void processRow(RequestParams params) throws InfoException {

		// Installed once, on the first row; later rows reuse the same index map.
		if (needsColumnInit) {
			resetColumnIndexes();
			runContext.getRow().setUseColumnIndexes(true);
			runContext.getRow().setColumnIndexes(columnIndexMap);
			needsColumnInit = false;
		}

		// Adopted from the first row carrying one, only while DataFormat is unset or AUTO in any
		// case; once set it no longer changes.
		if (PlatformUtil.isEmpty(this.contentType)
				&& !PlatformUtil.isEmpty(params.get("contenttype"))
				&& (PlatformUtil.isEmpty(connection.get("DataFormat")) || PlatformUtil.equalsIgnoreCase(connection.get("DataFormat"),
						"AUTO"))) {
			this.contentType = params.get("contenttype");
		}

		String kind = params.get("kind");
		String shortName = params.get("name");
		String tableName = params.get("title");
		if (PlatformUtil.isEmpty(tableName)) {
			tableName = shortName;
		}

		// Skip tables that have already been emitted.
		if (!seenTitles.contains(tableName)) {
			// A repeated title is skipped; other kinds are neither emitted nor recorded as seen.
			if (!PlatformUtil.isEmpty(kind)
					&& (kind.equals("EntitySet") || kind.equals("Singleton"))) {
				Vector columnValues= new Vector();
				runContext.getRow().setValues(columnValues);
			
				if (columnValues.capacity() < COL_COUNT) {
					columnValues.ensureCapacity(COL_COUNT);
				}

				addRowValues(columnValues, params, tableName, shortName);

				seenTitles.add(tableName);
				runContext.emitRow();
			}

		}
		if (!PlatformUtil.isEmpty(params.get("_odataserviceurl"))) {
			connection.set("_odataserviceurl",
					params.get("_odataserviceurl"));
		}
		// Runs for every row, emitted or not, after copying any service URL to the connection.
		recordServiceInfo(sapMode, connection, params);
	}

	protected void addRowValues(Vector columnValues,
			RequestParams tableInfo, String tableName,
			String remoteTableName) throws InfoException {
		columnValues.add(PlatformUtil.coalesce(ODataOperation.resolveSchemaName(connection, tableInfo),
				ODataOperation.resolveSchemaName(connection, inputs)));
		columnValues.add(connection.getCatalog());

		// UseSimpleNames changes only the shown name; position 3 keeps the remote name.
		if (useSimpleNames) {
			columnValues.add(formatTableName(PlatformUtil.simplifyName(tableName)));
		} else {
			columnValues.add(formatTableName(tableName));
		}

		columnValues.add(remoteTableName);

		String href = tableInfo.get("href");
		// With no href, the path-encoded remote name is appended to baseUrl.
		if (PlatformUtil.isEmpty(href)) {
			href = baseUrl
					+ PlatformUtil.encodePathSegment(remoteTableName);
		}

		columnValues.add(href);
		// Keyed by the stripped shown name, so a later table stripping to the same key replaces
		// the href.
		tableHrefs.put(tableName.replaceAll("[^\\p{L}\\p{N}_]", ""), href);
		columnValues.add(tableInfo.get("kind"));
		columnValues.add(contentType);

		columnValues.add("TABLE");
		columnValues.add(tableInfo.get("Description"));
	}

	protected List<String> seenTitles = new ArrayList<String>();
	/** The href of each table listed, by its name without the characters entity set names can't hold. */
	protected HashMap<String, String> tableHrefs = new HashMap<>();

	private boolean useSimpleNames = false;
	private boolean needsColumnInit = true;

	protected String contentType = "";
	protected String baseUrl;

	protected HashMap columnIndexMap = new HashMap();

	public static final int COL_SCHEMA_NAME = 0;
	public static final int COL_CATALOG_NAME = 1;
	public static final int COL_TABLE_NAME = 2;

	// This has been squatted to hold the real table name
	public static final int COL_TABLE_TYPE_INDEX = 3;
	public static final int COL_REAL_NAME_INDEX = 4;
	public static final int COL_HREF_INDEX = 5;
	public static final int COL_KIND_INDEX = 6;
	public static final int COL_CONTENT_TYPE_INDEX = 7;
	public static final int COL_DESCRIPTION_INDEX = 8;

	/**
	 * Positions 0 to 8 that addRowValues fills.
	 */
	public static final int COL_COUNT = 9;

}
