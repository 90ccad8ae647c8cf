/*
 * Builds an insert request from a parsed query. execute initializes, reads the ParsedQuery and its
 * entity set from the context, then calls prepareRequest. prepareRequest sends one insert of the
 * bound variables when the entity set has no source; otherwise it builds a multipart batch. The
 * batch writes one POST part per source-table row, stores the body, batch id and error policy in
 * requestParams, and passes the formatted URL to sendBatch.
 */
package SeldaLor;

import java.util.Hashtable;

public class BatchRequestBuilder extends RestProviderBase implements Cursor {
	Hashtable<String, Column> variables = new Hashtable<String, Column>();
	protected String prefix = "";
	protected String suffix = "";
	protected boolean trailingSlash = true;
	/**
	 * When set, this is used instead of the table href as the base of each part's URL.
	 */
	protected String serviceUrl;

	protected EntitySet entitySet;
	protected ParsedQuery query;

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void execute(Context context) throws InfoException {
		initialize(context);
		loadQuery(context);
		prepareRequest(context);
	}

	public void prepareRequest(Context context) throws InfoException {
		requestParams.set("useidurl", useIdUrl +"");
		// Loads the query only if execute has not already done so, so prepareRequest can be called
		// on its own.
		if (query == null && entitySet == null)
			loadQuery(context);

		writeEntry(context, entitySet.getEntries(), entitySet.getObjectId());
		if (entitySet != null && entitySet.getSource() == null)
			sendSingle(context, variables, new InsertOptions(), suffix, prefix, "", "insert", null);
		else
			buildBatchBody(context);
	}

	private void buildBatchBody(Context context) throws InfoException {
		// a configured HTTP test file switches to fixed boundary ids
		int tp = !PlatformUtil.isNullOrEmpty(connection.getProperty("HTTPTestFile")) ? 1 : 0;
		// Batch boundary id. In test mode it is the fixed text guid, so the body is the same on
		// every run.
		String tpb = tp == 1 ? "guid" : PlatformUtil.newGuid();
		String changesetId = tp == 1 ? "guid" : PlatformUtil.newGuid();
		String requestMethod = "insert";

		StringBuilder sb = new StringBuilder();

		// With one changeset, the batch part and the changeset header are opened once here, and
		// every row is added to that changeset.
		if (singleChangeset) {

			sb.append("--batch_").append(tpb).append("\r\n");
		}

		if (singleChangeset) {
			sb.append("Content-Type: multipart/mixed; boundary=changeset_").append(changesetId).append("\r\n\r\n");
		}

		TableInfo info = RestProviderBase.resolveTable(connection, context, requestParams,
				query.getStatement().getTarget().getText(), query.getStatement().getAlias(), true);
		String from = entitySet.getSource().getTable().getName();
		String into = info.getTableName();
		String tableHref = PlatformUtil.coalesce(requestParams.get("batch_tablehref"), info.getAttribute("other:TableHref"));
		int hostPos = tableHref.indexOf("://");
		String host = tableHref.substring(hostPos + 3);
		if (host.contains("/"))
			host = host.substring(0, host.indexOf("/"));

		
		
		double versionVal = getVersion();
		String contentType = getContentType(info);

		Hashtable columns = new Hashtable();
		Hashtable columnTypes = new Hashtable();
		PropertyList pq = new PropertyList();
		loadColumns(into, context, columns, columnTypes, pq);

		BaseResultSet parameters;
		ColumnMapping rvcinfo;

		Database d = connection.getDatabase();

		boolean texts = !PlatformUtil.isNullOrEmpty(connection.getProperty("GenerateHTTPTestFile")) || !PlatformUtil.isNullOrEmpty(connection.getProperty("HTTPTestFile"));

		try {
			parameters = d.select(new QualifiedName(from));
			rvcinfo = new ColumnMapping(parameters, entitySet.getSource().getEntries(), entitySet.getEntries(), entitySet.getTable(), connection);
		} catch (Exception e) {
			throw new InvalidRequestException(ExceptionUtil.getMessage(e));
		}

		if (parameters.getRowCount() > 0) {
			int count = 0;
			while (parameters.next()) {
				String tableHrefChild = getEntityHref(parameters);
				// without a single changeset, every entry gets its own batch part and changeset
				if (!singleChangeset) {
					// Each row gets a new changeset id (guid_1, guid_2 and so on in test mode),
					// and Content-ID uses the same 1-based count.
					changesetId = tp == 1 ? "guid_" + (count + 1) : PlatformUtil.newGuid();
					sb.append("--batch_").append(tpb).append("\r\n");
					sb.append("Content-Type: multipart/mixed; boundary=changeset_").append(changesetId).append("\r\n\r\n");
				}
				sb.append("--changeset_").append(changesetId).append("\r\n");
				sb.append("Content-Type: application/http\r\n");
				sb.append("Content-Transfer-Encoding: binary\r\n\r\n");
				String temp = "";
				String fullHref = this.serviceUrl != null ? this.serviceUrl : tableHref;
				if (fullHref != null) {
					temp = fullHref;
				}
				temp += tableHrefChild + (trailingSlash ? "/" : "");
				sb.append("POST ").append(temp).append(" HTTP/1.1\r\nHost: ").append(host)
						.append("\r\nAccept-Encoding: gzip, deflate\r\nContent-Type: ").append(contentType)
						.append("\r\nContent-ID: ").append(count + 1).append("\r\n");
				if (sapAuth) {
					sb.append("Cookie: ").append(connection.getProperty("_sapcookie")).append("\r\n");
					sb.append("X-CSRF-Token: ").append(connection.getProperty("_sapcsrftoken")).append("\r\n");
				}
				if (contentType.equals("application/atom+xml"))
					sb.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n");
				else
					sb.append("accept: application/json\r\n");

				String req = buildEntryBody(parameters, contentType, versionVal, pq, columns, columnTypes, rvcinfo, "", "",
						requestMethod, texts);
				// The declaration is added before the length is computed, so Content-Length counts
				// it.
				if (!PlatformUtil.isNullOrEmpty(req) && contentType.contains("xml"))
					req = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" + req;
				// The length is the UTF-8 byte count, not the char count, so a body of é counts as
				// 2.
				byte[] byteArr = PlatformUtil.toUtf8(req);
				sb.append("Content-Length: ").append(byteArr.length).append("\r\n");
				sb.append("\r\n").append(req).append("\r\n\r\n");

				// drop temporary tables the row's mapped columns name
				for (int i = 0; i < rvcinfo.columns.length; i++) {
					String filename2 = parameters.getString(rvcinfo.indexes[i]);
					// The marker must appear after index 0, so db.#temp_1 is dropped but #temp_1
					// is not. A failed drop aborts the whole batch.
					if (filename2 != null && filename2.toLowerCase().indexOf("#temp") > 0)
						try {
							TempTables.drop(connection.getDatabase(), filename2);
						} catch (Exception e) {
							throw new InvalidRequestException(e);
						}
				}

				// With one changeset, the part stays open for the next row and is closed once
				// after the loop.
				if (singleChangeset) {
					count++;
					continue;
				}
				sb.append("--changeset_").append(changesetId).append("--\r\n\r\n");
				count++;
			}
		}

		if (singleChangeset) {
			sb.append("--changeset_").append(changesetId).append("--\r\n\r\n");
		}
		sb.append("--batch_").append(tpb).append("--\r\n");

		requestParams.set("batchid", tpb);
		requestParams.set("postdata", sb.toString());
		// Per-row changesets always continue on error, while a single changeset follows the
		// ContinueOnError property.
		requestParams.set("continueonerror", singleChangeset ? connection.getProperty("ContinueOnError") : "true");
		applyParams(requestParams);

		requestParams.set("parentType", "Singleton");
		if (contentType.contains("xml"))
			requestParams.set("RepeatPath", "/entry/content/properties");

		String urlForHttp = context.formatUrl(new UrlFormatter(), requestParams);
		sendBatch(context, d, columnTypes, urlForHttp, useIdUrl, null);
	}
	/**
	 * Requires the context to hold a ParsedQuery under the key query; its entity set drives the
	 * rest of the request.
	 */
	private void loadQuery(Context context) throws InfoException {
		query = (ParsedQuery) context.getObject("query");
		entitySet = query.getEntitySet();
	}
	/**
	 * Does nothing in this class. prepareRequest calls it with the entity set's entries and object
	 * id before choosing how to send.
	 */
	protected void writeEntry(Context context, CacheMap<CacheEntry> outputCache, String objectId)
			throws InfoException {
		
	}
}
