/*
 * Fetches a single list item by ID and copies its fields into the request as values. execute
 * configures a ListItems component, which gets this object as its listener, sets the included
 * fields and a CAML query matching the "itemid" input, then runs it. For each returned row every
 * field is stored under its name without the "ows_" prefix, and a ContentType field also sets
 * "isfolder". The listener callback setRowFields records identifiers and the file name for the
 * current row, and that file name is used as the output key after the rows are copied.
 */
package SeldaLor;

public class ListItemReader implements Cursor, RowListener{
	
	protected Context request;
	
	private String uniqueId = "";
	private String fileName = "";
	private String itemId = "";
	private String author = "";
	private String modified = "";
	private String encodedUrl = "";
	
	private ListItems listItems;

	@Override
	public void execute(Context request) throws ConnectorException {
		
		this.request = request;
		
		listItems = new ListItems(this);
		// Connection settings are applied before any input is checked, and the required "list" and
		// "itemid" inputs are checked before they are used.
		SharePointSettings.configureConnection(request, listItems); 
		
		if(PlatformUtil.isPlatformHttp()) {
			PlatformUtil.configureHttp(request, (String[])null);
			listItems.addParameter("UsePlatformHTTPClient=true");
		}
		
		SharePointSettings.requireInput("list", request);
		SharePointSettings.requireInput("itemid", request);
		
		try {
			listItems.setListName(request.getParameter("list"));
		} catch (WrappedProtocolException e) {
			SharePointSettings.logConnectionError(request, listItems, e);
			SharePointSettings.rethrowPlatformError(request, e);
		}
		//Setup fields
		String fields = PlatformUtil.valueOr(request.getParameter("fields"), "");
		// "*" sends an empty IncludedFields; any other value, including the empty default, is
		// followed by a fixed list of item and document fields.
		if(fields.equals("*")) {
			listItems.addParameter("IncludedFields" + "=");
		} else {
			listItems.addParameter("IncludedFields" + "=" + fields + ",Author,Modified,EncodedAbsUrl" + "," + 
					"FileSizeDisplay,_CheckinComment,CheckedOutTitle,CheckoutUser,ContentType,_CheckinComment,_ModerationComments,_ModerationStatus," + 
					"_SourceUrl,Author,BaseName,CheckedOutTitle,CheckedOutUserId,CheckoutUser,ContentType,ContentTypeId,Created,Created_x0020_By," +
					"Created_x0020_Date,DocIcon,Edit,Editor,EncodedAbsUrl,File_x0020_Size,File_x0020_Type,FileDirRef,FileLeafRef,FileRef," +
					"FileSizeDisplay,FSObjType,GUID,HTML_x0020_File_x0020_Type,ID,IsCheckedoutToLocal,Last_x0020_Modified,LinkCheckedOutTitle," +
					"LinkFilename,Modified,Modified_x0020_By,ServerUrl,TemplateUrl,Title,UniqueId,VirusStatus,xd_ProgID,xd_Signature");
		}
		
		// The item id is XML-escaped before it is placed in the Counter value of the ID equality
		// filter.
		listItems.setQuery("<Query><Where><Eq><FieldRef Name=\"ID\" /><Value Type=\"Counter\">" + escapeXml(request.getParameter("itemid")) + "</Value></Eq></Where></Query>");
		if(!PlatformUtil.isNullOrEmpty(request.getParameter("subfolder"))) {
			listItems.addParameter("Subfolder" + "=" + SharePointSettings.getInputOrDefault("subfolder", request, "*"));
		}
		
		try {
			listItems.execute();
			SharePointSettings.logConnection(request, listItems);
			if(listItems.getRowCount() > 0) {
				// moveTo selects field c of row r, and the name and value calls then read that
				// selected field.
				for(int r = 0; r < listItems.getRowCount(); r++) {
					for(int c = 0; c < listItems.getFieldCount(r); c++) {
						listItems.moveTo(r, c);
						String name = listItems.getFieldName(r);
						if(name.startsWith("ows_")) { name = name.substring("ows_".length()); }
						request.setValue(name, listItems.getFieldValue(r));
						if(name.toLowerCase().equals("contenttype")) {
							// "isfolder" becomes "true" when the ContentType value is "folder" in
							// any letter case, otherwise "false".
							request.setValue("isfolder", listItems.getFieldValue(r).toLowerCase().equals("folder") + "");
						}
					}
				}
				// fileName is whatever setRowFields last stored, so the output key depends on the
				// callback running during execute.
				request.setOutputValue(this.fileName, (String)null);
			}
			
		} catch (WrappedProtocolException e) {
			SharePointSettings.logConnectionError(request, listItems, e);
			SharePointSettings.rethrowPlatformError(request, e);
		}
	}

	// escapes XML markup characters of a value placed into the CAML query
	private static String escapeXml(String value) {
		// A null value stays null. "&" is replaced first so the entities added by the later
		// replacements are not escaped again; for example a<b becomes a&lt;b.
		if(value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void setCursorName(String name) {		
	}

	@Override
	public void onMessage(String info) {
	}

	@Override
	public void onProgress(int progress, String message) {		
	}

	/**
	 * Stores the row's identifiers and then reads UniqueId, Modified, Author and EncodedAbsUrl
	 * from the decoded fields; the file name is taken from LinkFilename only when the passed value
	 * is null or empty.
	 */
	@Override
	public void setRowFields(int row, String columns, String parts, String id) {
		this.uniqueId = columns;
		this.fileName = parts;
		this.itemId = id;
		
		this.uniqueId = listItems.decodeField(SharePointSettings.toXPathAttribute("ows_UniqueId"));
		this.modified = listItems.decodeField(SharePointSettings.toXPathAttribute("ows_Modified"));
		this.author = listItems.decodeField(SharePointSettings.toXPathAttribute("ows_Author"));
		this.encodedUrl = listItems.decodeField(SharePointSettings.toXPathAttribute("ows_EncodedAbsUrl"));
		
		if(PlatformUtil.isNullOrEmpty(parts)) {
			this.fileName = listItems.decodeField(SharePointSettings.toXPathAttribute("ows_LinkFilename"));
		}
	}

	@Override
	public void readBlob(byte[] b, String n, String u, String p, boolean[] rc) {
		
		try {	
			
			// rc[0] serves as both input and output: the decoder gets its current value and its
			// result replaces it.
			rc[0] = BlobDecoder.decode(request, b, rc[0]);
			
		} catch(Throwable t) {	}

	}
	
}
