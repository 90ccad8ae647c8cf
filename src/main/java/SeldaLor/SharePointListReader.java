package SeldaLor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Reads SharePoint list items: first collects item ids page by page, then fetches each item and
 * writes one buffer row per returned record.
 */
public class SharePointListReader extends BaseListReader implements RecordListener, Cursor
{
	/**
	 * Paging marker for the next page of ids; it is written into the "rows@next" column of the
	 * last row.
	 */
	private String nextMarker = "";

	/** The field types whose values carry an "id;#" prefix. */
	private static final List<String> LOOKUP_TYPES = Arrays.asList("lookup", "lookupmulti", "user", "usermulti", "taxonomyfieldtype", "file");
	
	@Override
	public void execute(Context buffer) throws InfoException
	{
		// Initialize the services
		this.open(buffer);
		
		// Get the list and fields to be extracted
		QualifiedName fullName = this.query.getTarget().getTableName();
		CacheMap cacheTarget = this.query.getTarget().getColumns();
		Vector columns = new Vector();
		boolean wildcard = false;
		for (CacheEntry element : (CacheMap<CacheEntry>)cacheTarget)
		{
			// Get the target column
			if (element instanceof WildcardColumn)
				wildcard = true;
			else if (element instanceof NamedColumn)
				columns.add(PlatformUtil.normalize(element.getName()));
		}

		// Get the item ids to be retrieved
		Vector itemIds;
		String listTitle = fullName.getName();
		
		// Get the table metadata for the list
		TableMetadata tableMeta = this.source.getTableMeta(fullName.getDatabase(), fullName.getSchema(), listTitle, true);
		// Only lists whose metadata has "isversionview" set to true are served; any other list
		// fails before any request is sent.
		if (!tableMeta.contains(listTitle) || !PlatformUtil.parseBoolean(tableMeta.getValue(listTitle, "isversionview"), false))
			throw ErrorBuilder.create("SharePoint Exception", "The '{0}' table is not supported in REST API.", new String[] { listTitle });
		
		// Set current item request context attributes
		this.context.setProperty("originaltablename", tableMeta.getValue(listTitle, "originaltablename"));	// Use the original list title
		this.context.setProperty("listid", tableMeta.getValue(listTitle, "originaltableid"));							// Use the original list id
		// A preset "id" property reads just that one item and skips paging, so nextMarker keeps
		// its earlier value.
		String itemId = this.context.getProperty("id");
			
		// Get the item ids to be retrieved
		if (PlatformUtil.isEmpty(itemId))
		{
			ListPageHandler paging = this.queryItemIds();
			itemIds = paging.getIds();
			this.nextMarker = paging.getNextMarker();
		}
		else
		{
			itemIds = new Vector();
			itemIds.add(itemId);
		}
	  
		// Fetch the rows
		this.fetchRows(buffer, fullName, itemIds, columns, wildcard);
	}

	@Override
	public String getDescription()
	{
		return "";
	}
	
	private void fetchRows(Context producer, QualifiedName fullName, Vector<String> itemIds, Vector<String> columns, Boolean wildcard) throws InfoException
	{
		// Mapping shows for column schema
		HashMap columnMapping = new HashMap();
		HashMap internalMapping = new HashMap();
		String application = this.context.getProperty("edition");
		// Throws NullPointerException if the "edition" property is not set.
		boolean isRest = application.equals("sharepointonline") || application.equals("online");
		boolean[] tableFlags;
		
		// Fetch rows for each item
		try
		{
			// Get the columns
			int index = 0;
			Column[] tableColumns = EntityParser.getColumns((SharePointService)this.source, fullName.getDatabase(), fullName.getSchema(), fullName.getName());
			tableFlags = new boolean[tableColumns.length];
			for (Column column : tableColumns)
			{
				// Check & modify the internal name
				String internalName = PlatformUtil.orDefault(column.getAttribute("internalcolumnname"), column.getName());
				String internalNameKey = PlatformUtil.normalize(internalName);
				// When two columns normalize to the same internal name, the later one gets an
				// "_id" suffix so both mapping entries are kept.
				if (internalMapping.containsKey(internalNameKey))
					internalNameKey = internalNameKey + "_id";

				// Cache the columns with internal user defined read only column names
				internalMapping.put(internalNameKey, column.getName());
		
				// Map the column name to its index
				columnMapping.put(column.getName(), index);
				// Calculated fields are flagged so writeRows can strip their "type;#" value
				// prefix, and lookup, user and file fields their "id;#" prefix.
				String type = column.getAttribute("other:datasourcedatatype");
				tableFlags[index] = PlatformUtil.isEqualIgnoringCase(type, "Calculate", true)
					|| LOOKUP_TYPES.contains(PlatformUtil.normalize(type));

				// Add internal name
				this.context.setProperty("internalname#", internalNameKey);
				
				// Cache the field names for request context
				if (wildcard)
					this.context.setProperty("fieldName#", internalName);
				else if (columns.contains(column.getName().toLowerCase()))
					this.context.setProperty("fieldName#", internalName);
				
				index++;
			}
			
			// Add next link column
			columnMapping.put("rows@next", index);
		}
		catch (Exception ex)
		{
			throw ErrorBuilder.create("SharePoint Exception", Errors.describe(ex), new Object[0]);
		}
		
		// Iterate through the item ids to extract data
		for (int i = 0; i < itemIds.size(); i++)
		{
			// Set the item id for current request context
			this.context.setProperty("itemid", itemIds.get(i));

			// Reset the rows parameter set for current request context
			this.rows.clear();

			if (isRest)
				((RequestRunner)producer).run(new OnlineListReader(), this.context, this);
			else
				((RequestRunner)producer).run(new OnPremiseListReader(), this.context, this);
			
			// Write the data rows
			this.writeRows(columnMapping, internalMapping, tableFlags);
		}
	}
	
	private void writeRows(HashMap columnMapping, HashMap internalMapping, boolean[] tableFlags) throws InfoException
	{
		// Write the rows to the buffer
		Integer columnIndex;
		String currentColumn;
		String tableColumn;
		String columnValue;

		// Iterate through the batch rows
		for (int i = 0; i < this.rows.size(); i++)
		{
			// Create a new row
			Vector currentRow = new Vector();
			// Sized to every mapped column plus the marker, so columns missing from a record stay
			// null.
			currentRow.setSize(columnMapping.size());
			
			// Set the column mapping of the record
			this.buffer.getRecord().setFields(columnMapping);

			// Get each column of the row
			ParamSet row = this.rows.get(i);
			Vector rowNames = row.getNames("*");
			for (int k = 0; k < rowNames.size(); k++)
			{
				// Get the internal column name of the row (the mapping's keys are normalized)
				currentColumn = PlatformUtil.normalize((String) rowNames.elementAt(k));

				// Map the internal name to the table column
				if (internalMapping.containsKey(currentColumn))
				{
					tableColumn = (String)internalMapping.get(currentColumn);
					columnValue = row.getValue(currentColumn);
					// The "_ID" column of a lookup or user field takes the id before ";#"
					String idColumn = (String)internalMapping.get(currentColumn + "_id");
					if (columnValue != null && idColumn != null && columnMapping.containsKey(idColumn) && columnValue.indexOf(";#") > 0)
						currentRow.set(((Integer)columnMapping.get(idColumn)).intValue(), columnValue.substring(0, columnValue.indexOf(";#")));
					if (columnValue != null && columnMapping.containsKey(tableColumn))
					{
						// Strip the type prefix ("string;#") of calculated field values, the id prefix of the others flagged
						if (tableFlags[((Integer)columnMapping.get(tableColumn)).intValue()] && columnValue.indexOf(";#") >= 0)
							columnValue = columnValue.substring(columnValue.indexOf(";#") + ";#".length());
						
						// Cache item value
						currentRow.set(((Integer)columnMapping.get(tableColumn)).intValue(), columnValue);
					}
				}
			}

			// Write back the current row
			this.buffer.getRecord().setValues(currentRow);
			
			// Set the next page link for the last row if exists
			if (i >= this.rows.size() - 1)
			{
				// Get the column index of the next page marker
				columnIndex = (Integer)columnMapping.get("rows@next");
				// The marker is set after setValues, so it only reaches the buffer if the record
				// keeps a reference to currentRow rather than a copy.
				currentRow.set(columnIndex, this.nextMarker);
			}
			
			// Write the current row to the buffer
			this.buffer.next();
		}
	}
	
	@Override
	public void onRecord(RequestParams record) throws InfoException
	{
		// Get the record parameters.
		ParamSet parameters = ((RecordWrapper)record).getParams();
		
		// Add the parameters to the rows.
		this.rows.add(parameters);
	}

	private ListPageHandler queryItemIds() throws InfoException
	{
		// Add request context attributes
		this.context.setProperty("list", this.context.getProperty("originaltablename"));	// Use the original list title
		this.context.setProperty("fields", "ID");
		this.context.setIndexedProperty("internalname", "ID", 0);

		// Add the paging marker for current request context
		if (!PlatformUtil.isEmpty(this.context.getProperty("rows@next")))
			this.context.setProperty("itemmarker", this.context.getProperty("rows@next"));
		
		// Fetch the rows
		ListPageHandler paging = new ListPageHandler();
		((RequestRunner)this.buffer).run(new ItemIdReader(), this.context, paging);
		return paging;
	}
	
	// Paging handler
	class ListPageHandler implements RecordListener
	{
		private Vector<String> ids = new Vector<String>();
		private String itemMarker = "";
		
		@Override
		public void onRecord(RequestParams record) throws InfoException
		{
			// Extract the returned IDs
			this.ids.add(record.getProperty("id"));
			
			// Get the new item marker
			String marker = record.getProperty("itemmarker");
			if (!PlatformUtil.isEmpty(marker))
			{
				// The last non-empty marker seen wins; empty markers never clear an earlier one.
				if (PlatformUtil.isEmpty(itemMarker) || !PlatformUtil.isEqual(this.itemMarker, marker))
					this.itemMarker = marker;
			}
		}
		
		public Vector<String> getIds() { return this.ids; }
		
		public String getNextMarker() { return this.itemMarker; }
	}
}
