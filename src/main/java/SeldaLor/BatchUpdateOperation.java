/*
 * Sends updates either directly through executeRequest or as one multipart batch body with one
 * HTTP request per source row. execute runs prepare before handleUpdate, and handleUpdate picks
 * the path from the query's target. The batch path queries the source rows and, for each row,
 * writes boundaries, request headers and a payload. It then drops any temporary resources the row
 * names and records a result row. The body and the result list finally go to context.process and
 * sendRequest. The httpMethod field is shared: a subclass may preset it, and the batch path fills
 * it and keeps the value.
 */
package SeldaLor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BatchUpdateOperation extends OperationBase implements Cursor {

	/**
	 * Only the direct path reads this, passing it to executeRequest; nothing in this class adds to
	 * it.
	 */
	Hashtable<String, Column> columnTypes = new Hashtable<String, Column>();	
	protected String entitySetName = "";
	protected String schemaNamespace = "";
	/**
	 * Empty means choose later: the batch path sets PATCH for version 3.0 or above and PUT below,
	 * and a non-empty UpdateHTTPMethod setting overrides the choice on both paths.
	 */
	protected String httpMethod = "";
	
	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void execute(Context context) throws ConnectorException {
		// prepare runs first; handleUpdate then reads the query attribute, settings and
		// requestParams.
		prepare(context);		
		handleUpdate(context);
	}
	
	/**
	 * Does nothing here; the direct path calls it with the source expressions and source name just
	 * before executeRequest, so an override can add to the request.
	 */
	protected void appendEntries(Context context, CacheMap<CacheEntry> entries, String name) throws ConnectorException {
	}	
	
	public void handleUpdate(Context context) throws ConnectorException {
		// The direct path is taken only when a target exists without an entity; every other case
		// goes to writeBatchRequest.
		QueryRequest request = (QueryRequest) context.getAttribute("query");
        if (request.getTarget() != null && request.getTarget().getEntity() == null) {
        	try {
				// The setting wins over the field and is passed as written, whereas the batch path
				// trims and upper-cases it.
				if (!PlatformUtil.isEmpty(settings.getProperty("UpdateHTTPMethod"))) {
					requestParams.put("httpmethod", settings.getProperty("UpdateHTTPMethod"));
				} else if (!PlatformUtil.isEmpty(httpMethod)) {
					requestParams.put("httpmethod", httpMethod);
				}
				
				appendEntries(context, request.getSource().getExpressions(), request.getSource().getSourceName());
				executeRequest(context, columnTypes, new ChangeTracker(), schemaNamespace, "", entitySetName, "update", request.getTarget().getFilter());
			} catch (ConnectorException e) {		
				// Any of these four messages becomes EntityNotFoundException with the same text,
				// so callers can tell a missing entity apart; any other ConnectorException is
				// rethrown unchanged.
				if(PlatformUtil.messageOf(e).contains("Resource not found for the segment") || PlatformUtil.messageOf(e).contains("The specified entity does not exist.") || PlatformUtil.messageOf(e).contains("Resource could not be discovered.") || PlatformUtil.messageOf(e).contains("Id is malformed.")) {
					throw new EntityNotFoundException(PlatformUtil.messageOf(e));
				} else {
					throw e;
				}
			}
        } else {
			writeBatchRequest(context);        	
        }
	}	

	private void writeBatchRequest(Context context) throws ConnectorException 
	{		
		requestParams.put("useidurl", useIdKeys + "");				
		QueryRequest request = (QueryRequest) context.getAttribute("query");
		// With HTTPTestFile set, the batch and changeset ids are the fixed string guid, or guid_1,
		// guid_2 and so on per row without change sets, so the body is identical on every run.
		boolean newGuids = !PlatformUtil.isEmpty(settings.getProperty("HTTPTestFile"));
		String batchId = newGuids ? "guid" : PlatformUtil.newId();
		StringBuilder builder = new StringBuilder();
		// With change sets, one changeset opened here wraps every row and is closed after the
		// loop; without them, each row opens and closes its own changeset inside the batch.
		if (useChangeSets) builder.append("--batch_").append(batchId).append("\r\n");
		String changesetId = newGuids ? "guid" : PlatformUtil.newId();
		if (useChangeSets) builder.append("Content-Type: multipart/mixed; boundary=changeset_").append(changesetId).append("\r\n\r\n");
		
		RequestDescriptor desc = createRequest(settings, context, requestParams, request.getSource().getSourceDef().getPath(), request.getSource().getSourceName(), true);
		String namespace = request.getTarget().getEntity().getSchema().getNamespace();
		String resource = desc.getResourcePath();
		
		String url = desc.getHeader("other:TableHref");
		// Example: a TableHref ending in ://host:8080/svc/Items leaves host:8080/svc/Items after
		// the scheme, which is cut at the first slash to host:8080 for each part's Host header.
		String host = url.substring(url.indexOf("://") + 3);
		if (host.contains("/")) host = host.substring(0, host.indexOf("/"));
		
		double version = getVersion();
		
		String contentType = getContentType(desc);
		
		Hashtable keys = new Hashtable();		
		Hashtable columnNodes = new Hashtable();
		ColumnMap columnMap = new ColumnMap();
		// Fills keys, columnNodes and columnMap, which buildResourceKey, the result rows and
		// buildPayload read for every row.
		collectColumns(resource, context, keys, columnNodes, columnMap);
				
		BaseResultSet rs = null;
		Connection connection = settings.getConnection();
        ColumnMapping mapping = null;
        try {
        	// A failure in the query or in building the column mapping becomes
        	// InvalidRequestException before any part is written.
        	rs = connection.query(new QualifiedName(namespace));
        	mapping = new ColumnMapping(rs, request.getTarget().getEntity().getEntityName(), request.getTarget().getColumns(), request.getTarget().getOptions(), settings);
        } catch(Exception e) {
        	throw new InvalidRequestException(ExceptionUtil.toMessage(e));
        }		
        
        Vector resultArray = new Vector();
		// The chosen method is stored in the field, so it stays for later calls on this instance;
		// the setting is applied afterwards, so it always wins.
		if(PlatformUtil.isEmpty(httpMethod)) httpMethod = getVersion() >= 3.0 ? "PATCH" : "PUT";
        if(!PlatformUtil.isEmpty(settings.getProperty("UpdateHTTPMethod"))) httpMethod = settings.getProperty("UpdateHTTPMethod").trim().toUpperCase();
        
        int etagIndex = -1;
        if (rs.getRowCount() > 0) {        	
	        int ts = 0;
	        while (rs.next()) {
	        	// The etag column is looked up on the first row only and its index reused; with no
	        	// such column the etag stays empty and If-Match falls back to *.
	        	if(ts == 0 && rs.findColumn("etag") > -1)
	        		etagIndex = rs.findColumn("etag");
	        	    String etag = "";
	                if(etagIndex > -1) {
	                    etag = rs.getString(etagIndex);
	                }
	        		etag = formatEtag(etag);
	                
					RequestParams params = buildParams(metadata, rs, mapping);
					String keyURL = buildResourceKey(keys, desc, getVersion(), false, params, "");
	        		
	        		if (!useChangeSets) {
	        			// Example in test mode: rows 1 and 2 get changesets guid_1 and guid_2,
	        			// each inside its own --batch_guid part.
	        			changesetId = newGuids ? "guid_" + (ts + 1) : PlatformUtil.newId();
	        			builder.append("--batch_").append(batchId).append("\r\n");
	        			builder.append("Content-Type: multipart/mixed; boundary=changeset_").append(changesetId).append("\r\n\r\n");
	        		}	        		
	        		builder.append("--changeset_").append(changesetId).append("\r\n");
	        		builder.append("Content-Type: application/http\r\n");
	        		builder.append("Content-Transfer-Encoding: binary\r\n\r\n");
	        		
	        		builder.append(httpMethod).append(" ").append(keyURL).append(getKeySuffix()).append(" HTTP/1.1\r\n");
	        		builder.append("Host: ").append(host).append("\r\n");
	        		builder.append("Accept-Encoding: gzip, deflate\r\n");
	        		builder.append("Content-Type: ").append(contentType).append("\r\n");
	        		// Content-ID counts rows from 1 in read order, the same order in which
	        		// resultArray is filled.
	        		builder.append("Content-ID: ").append(ts + 1).append("\r\n");
					
					// Cookie and CSRF token are copied from settings properties into every part.
					if (sendSessionCookies) {
						builder.append("Cookie: ").append(settings.getProperty("_sapcookie")).append("\r\n");
						builder.append("X-CSRF-Token: ").append(settings.getProperty("_sapcsrftoken")).append("\r\n");
					}
					
	        		if(contentType.equals("application/atom+xml")) {
	        			builder.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n");
	        		} else {
	        			builder.append("accept: application/json\r\n");
	        		}
					if (useIfMatch) {
						builder.append(!PlatformUtil.isEmpty(etag) ? "If-Match: " + etag + "\r\n" : "If-Match: *\r\n");
					}
					
					Hashtable row;
					// Each row adds one entry to resultArray for sendRequest: with Id keys only
					// the key URL, otherwise each columnNodes column found in the row by its
					// lower-case name, leaving out null values.
					if (useIdKeys) {
						row = new Hashtable();
						if (keyURL != null) {
							row.put("Id", keyURL);
						}
						resultArray.add(row);
					} else {
						row = new Hashtable();
		        		Enumeration enuVal = columnNodes.keys();
		        		String colName;
		        		while(enuVal.hasMoreElements()) {
		        			colName = (String)enuVal.nextElement();
		        			colName = (String)columnNodes.get(colName);
		        			if (rs.findColumn(colName.toLowerCase()) > -1) {
		        				String val = rs.getString(rs.findColumn(colName.toLowerCase()));
		        				if (val != null) {
		        					row.put(colName, val);
		        				}
		        			}
		        		}
		        		resultArray.add(row);
					}
	        		
	        		String requestContent = buildPayload(rs, contentType, version, columnMap, keys, columnNodes, mapping, "", "update");            
	                // The XML declaration is prefixed before the length is taken, so
	                // Content-Length includes it; an empty payload gets no declaration.
	                if (!PlatformUtil.isEmpty(requestContent) && contentType.contains("xml")) {
	                    requestContent = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" + requestContent;
	                }
	                
	                // The length is the byte count from toBytes, not the character count.
	                builder.append("Content-Length: ").append(PlatformUtil.toBytes(requestContent).length).append("\r\n");
	    			builder.append("\r\n").append(requestContent).append("\r\n\r\n");
	    			
	        		if (!useChangeSets) {
	        			builder.append("--changeset_").append(changesetId).append("--\r\n\r\n");
	        		}

	        		// Drop temporary resources the row's mapped columns name.
	        		for(int k=0; k < mapping.columnNames.length; k++)	{
	        			String resourceName = rs.getString(mapping.columnIndexes[k]);
	        			// Only a value containing #temp after its first character matches; for
	        			// example, db..#temp1 is dropped. A failed drop ends the whole request
	        			// with InvalidRequestException before anything is sent.
	        			if (resourceName != null && resourceName.toLowerCase().indexOf("#temp") > 0) {
	        				try {
	        					ResourceCleaner.drop(settings.getConnection(),resourceName);
	        				} catch (Exception ex) {
	        					throw new InvalidRequestException(ex);
	        				}
	        			}
	        		}
	        		ts++;
	        }
        }		
		// With zero rows the body holds only these boundary lines.
		if (useChangeSets) builder.append("--changeset_").append(changesetId).append("--\r\n\r\n");
		builder.append("--batch_").append(batchId).append("--\r\n");		
	
		requestParams.put("batchid", batchId);
		requestParams.put("postdata", builder.toString());
		// Without change sets, continueonerror is always true; with them it follows the
		// ContinueOnError setting.
		requestParams.put("continueonerror", useChangeSets ? settings.getProperty("ContinueOnError") : "true");
		applyDefaults(requestParams);
		requestParams.put("parentType", "Singleton");
		
		QueryResultPair result = context.process(new XmlWriter(), requestParams);
		
		sendRequest(context, connection, columnNodes, result, useIdKeys, resultArray);		
	}

}
