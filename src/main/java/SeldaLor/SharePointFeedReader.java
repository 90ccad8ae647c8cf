/*
 * Reads an OData feed for a SQL query, one page at a time. loadFeed turns the query and the table
 * metadata into request parameters (URL, select, filter, orderby, top, skip, count, expand) and
 * calls the context with itself as the result handler. handleResult holds each page back by one
 * call, so processPage writes a page only once it knows whether another follows; loadFeed then
 * flushes the last held page. Next-page links are resolved against the feed URL and passed to the
 * page provider, either as a row-offset token or as a URL; these include "rabbithole=" chains of
 * '|'-joined URLs. Tables flagged to run as stored procedures skip all of this and go through
 * executeStoredProcedure.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class SharePointFeedReader extends FeedReaderBase implements FeedHandler, Cursor {
	private static final int DEFAULT_PAGE_SIZE = 1000;

	//#REGION QUERY PROPERTIES
	protected QueryOptions queryOptions = null;
	/**
	 * Must be empty for the key URL shortcut to be used; when tableHref is set, it is sent as the
	 * request "url" in place of an id or entity href.
	 */
	protected String baseUrl = "";
	protected String urlType = "";
	/**
	 * When non-empty and no id URL was matched, the request is sent with this href, baseUrl and
	 * urlType exactly as set, and the metadata href is ignored.
	 */
	protected String tableHref = "";
	protected String entitySetName = "";
	protected String parentType = "";
	protected boolean sortEnabled = true;
	protected boolean topEnabled = true;
	protected boolean skipEnabled = true;
	protected boolean filterEnabled = true;
	/**
	 * When true, switching to a direct URL that carries no "$expand=" drops the navigation
	 * parameters, because such a URL no longer reads through the parent.
	 */
	protected boolean clearNavigation = true;
	/**
	 * Caps the requested top when positive; for example, a TOP 500 query with maxTop 200 sends
	 * top=200. Zero means no cap.
	 */
	protected int maxTop = 0;
	/**
	 * When true, the next page is taken from getCustomNextPage instead of the "meta:nextpage"
	 * attribute of the result.
	 */
	protected boolean customPaging = false;
	protected boolean clientPaging = false;
	protected boolean searchMatched = false;

	/**
	 * The lower-cased names of the columns of the type 'Edm.DateTime' in the feed returned from the OData service.
	 * They are passed along with every page of results.
	 */
	protected List<String> dateTimeColumns = new ArrayList<>();

	protected String navigationPath = "";
	/**
	 * The page received most recently, held until the next result or the end of loadFeed shows
	 * whether it is the last.
	 */
	private RequestParams pendingResult = null;
	protected boolean supportsLike = true;
	protected boolean supportsFormulas = false;
	/**
	 * The client-side row offset; -1 means none is set, and the query's own SKIP (if any) is sent
	 * instead.
	 */
	protected int skipCount = -1;
	/**
	 * True until the first non-null page has been written; only that page may switch on keepPaging
	 * or remap the count attribute.
	 */
	private boolean firstPage = true;
	/**
	 * Set when client paging runs through a RowPageProvider; it then stops page URLs from being
	 * listed and tells writeResult to skip its URL paging output.
	 */
	private boolean cursorPaging = false;
	/**
	 * Set when the first page carries "meta:keeppaging"; loadFeed then hands the next page to the
	 * provider even if processPage found no link.
	 */
	private boolean keepPaging = false;
	private int pageIndex;
	private int topValue;
	/**
	 * The next row-offset token number, starting at skipCount + 1 and increased each time a
	 * "cdataoffset=" token is handed out.
	 */
	private int cdataOffset;
	private String nextPageUrl = "";
	/**
	 * The last next-page URL seen, so that a URL repeated on consecutive pages is listed only once
	 * in pageUrls.
	 */
	private String lastPageUrl = "";
	private String currentPageUrl = "";
	/**
	 * The rest of a "rabbithole=" chain left after setDirectUrl took its first URL; empty when no
	 * chain is in progress.
	 */
	private String pendingNextUrl = "";
	private Hashtable<String, String> reflectedValues = new Hashtable();
	private SqlQuery query = null;
	/**
	 * The distinct next-page URLs met while reading; loadFeed reports them to the page sink,
	 * numbered back from the final pageIndex.
	 */
	private ArrayList<String> pageUrls = new ArrayList();

	//#ENDREGION

	//#REGION INITIAL CONTEXT


	@Override
	public String getFeedPrefix() {
		return "";
	}

	//#ENDREGION

	//#REGION PREPROCESSING & EXECUTION

	/**
	 * This method is called to prepare the request context and load the feed.
	 *
	 * @param context
	 * @throws InfoException
	 */
	@Override
	public void execute(Context context) throws InfoException {
		// Runs prepare and then loadFeed on the same context.
		prepare(context);
		loadFeed(context);
	}

	/**
	 * This method is called to load the feed contents.
	 *
	 * @throws InfoException
	 */
	public void loadFeed(Context context) throws InfoException {
		boolean passThroughPaging = false;
		// The query is read fresh from the context on every load and kept, so that processPage can
		// map result columns to the statement's select list.
		this.query = SqlQuery.of(context.getObject("query"));
		SqlQuery request = this.query.getRequest();
		String tableName = request.getTableName();
		TableMetadata metadata = getTableMetadata(this.settings, context, this.requestParams, request.getTable().getSchema(), tableName, true);
		Column[] columns = EntityParser.getColumns(context, request.getTable().getCatalog(), request.getTable().getSchema(), tableName);
		// A table whose metadata has "other:executeAsSP" set is run as a procedure with the WHERE
		// equalities as inputs; no OData request is built.
		if(PlatformUtil.toBoolean(metadata.getProperty("other:executeAsSP"), false)) {
			this.executeStoredProcedure(request, tableName, columns);
		} else {
			// Created lazily, so an instance already set by a subclass or an earlier call keeps
			// its state.
			if(this.queryOptions == null) {
				this.queryOptions = new QueryOptions();
			}

			// An explicit FeedURL parameter overrides the feed URL; the "url" parameter is used
			// only when the feed URL is still empty after that.
			if(!PlatformUtil.isNullOrEmpty(this.requestParams.get("FeedURL"))) {
				this.feedUrl = this.requestParams.get("FeedURL");
			}

			if(PlatformUtil.isNullOrEmpty(this.feedUrl)) {
				this.feedUrl = this.requestParams.get("url");
			}

			boolean supportsExpand = PlatformUtil.toBoolean(this.settings.get("SupportsExpand"), true);
			this.supportsFormulas = this.settings.getBoolean("SupportsFormulas", this.supportsFormulas);
			this.supportsLike = this.settings.getBoolean("SupportsLike", this.supportsLike);
			this.queryOptions.setUseGmt(this.settings.getBoolean("UseGMT", false));
			// A true "convertdatetimetogmt" setting wins; otherwise the "ConvertToGMT" setting
			// decides.
			this.queryOptions.setConvertToGmt(this.settings.getBoolean("convertdatetimetogmt", false)?this.settings.getBoolean("convertdatetimetogmt", false):this.settings.getBoolean("ConvertToGMT", false));
			this.queryOptions.setDateFormat(this.getDateFormat());
			this.queryOptions.setDateTimeFormat(this.getDateTimeFormat());
			this.queryOptions.setTimeFormat(this.getTimeFormat());
			this.queryOptions.setEntityName(this.entityName);
			this.queryOptions.setSupportsFormulas(this.supportsFormulas);
			this.queryOptions.setSupportsLike(this.supportsLike);
			this.queryOptions.setOrderBy(this.orderByClause);
			this.queryOptions.setSupportsGetOnPkFilter(this.settings.getBoolean("SupportsGetOnPKFilter", true));
			// Client paging that is already on stays on; only a false value asks the overridable
			// useClientSidePaging.
			if(!this.clientPaging) {
				this.clientPaging = this.useClientSidePaging();
			}

			boolean isNavigation = false;
			String entitySet;
			if(PlatformUtil.isNullOrEmpty(this.entitySetName)) {
				this.requestParams.set("entityset", entitySet = metadata.getTableName());
			} else {
				this.requestParams.set("entityset", entitySet = this.entitySetName);
			}

			// Navigation tables are read through their parent, so an id URL from the WHERE clause
			// cannot address them.
			if(PlatformUtil.isEqual(metadata.getProperty("other:TableKind"), "navigation_set") || PlatformUtil.isEqual(metadata.getProperty("other:TableKind"), "navigation_single")) {
				isNavigation = true;
				this.useIdUrl = false;
			}

			this.queryOptions.setTableKind(metadata.getProperty("other:TableKind"));
			this.queryOptions.setCollectionFilterMode(this.settings.get("CollectionFilterMode"));
			this.queryOptions.setColumns(EntityParser.getColumnCollection(context, request.getTable().getCatalog(), resolveSchema(this.settings, this.requestParams, request.getTable()), tableName));
			this.queryOptions.setServiceVersion("" + this.getServiceVersion());
			this.queryOptions.setServiceUri(ConnectionSettings.getServiceUri(this.settings, this.feedUrl));
			this.queryOptions.setServiceRoot(ConnectionSettings.getServiceRoot(this.settings, this.feedUrl));
			this.requestParams.set("useidurl", this.useIdUrl + "");
			String tableKind = "Collection";
			boolean parentIsSingle = false;
			// For plain tables an empty kind becomes EntitySet, and any value other than
			// EntitySet, Collection, Singleton or Entity becomes Singleton; that value is sent as
			// parentType.
			if(!isNavigation) {
				tableKind = metadata.getProperty("other:TableKind");
				if(PlatformUtil.isNullOrEmpty(tableKind)) {
					tableKind = "EntitySet";
				}

				if(!"EntitySet".equals(tableKind) && !"Collection".equals(tableKind) && !"Singleton".equals(tableKind) && !"Entity".equals(tableKind)) {
					tableKind = "Singleton";
				}

				this.requestParams.set("parentType", tableKind);
			}

			boolean idUrl = false;
			boolean navigationMatched = false;
			this.requestParams.set("urltype", "search");
			String idValue = "";
			if(this.useIdUrl) {
				idValue = EntityParser.findValue(this.query.getStatement().getWhere(), "id");
			}

			// An "id" equality in the WHERE clause gives the entity's own URL, which returns one
			// entity, so client paging, sorting, top and skip are all turned off.
			if(!PlatformUtil.isNullOrEmpty(idValue)) {
				this.requestParams.set("url", idValue);
				this.requestParams.set("urltype", "id");
				idUrl = true;
				this.clientPaging = false;
				this.sortEnabled = false;
				this.topEnabled = false;
				this.skipEnabled = false;
			} else if(isNavigation) {
				// the parent's keys go in the URL, and the parent set read with the property expanded
				// has none of the property's columns to filter on: the engine filters the rows
				this.filterEnabled = false;
				this.queryOptions.setNavigation(true);
				this.queryOptions.setNavigationKind(metadata.getProperty("other:TableKind"));
				// A navigation_set reads as a Collection, and any other navigation kind reads as a
				// single Entity.
				tableKind = "navigation_set".equals(metadata.getProperty("other:TableKind"))?"Collection":"Entity";
				this.requestParams.set("navigationType", tableKind);
				parentIsSingle = PlatformUtil.toBoolean(metadata.getProperty("other:ParentIsSingle"), false);
				if(!parentIsSingle) {
					this.requestParams.set("parentType", "EntitySet");
				} else {
					this.requestParams.set("parentType", tableKind.equals("Collection")?"EntitySet":"Singleton");
				}

				// A matched parent URL counts as an id URL, so the tablehref override further down
				// is not applied.
				navigationMatched = this.resolveNavigationParent(context, this.requestParams, metadata, columns, request);
				idUrl = navigationMatched;
				// Without a parent URL and with a set parent, the navigation property name (the
				// tail of the href) goes to queryOptions and each parent column is mapped to a
				// "parentid:" parameter.
				if(!navigationMatched && !parentIsSingle) {
					String navigationHref = metadata.getProperty("other:TableHref");
					this.queryOptions.setNavigationProperty(navigationHref.substring(navigationHref.lastIndexOf(47) + 1));
					addParentIds(columns, this.requestParams);
				}
			}

			// Paging and sorting are turned off when the result is one entity: an unmatched plain
			// Entity or Singleton, an unmatched navigation under a single parent, or a matched
			// navigation whose kind is Entity or Singleton.
			if(!navigationMatched && !isNavigation && (tableKind.equals("Entity") || tableKind.equals("Singleton"))
					|| !navigationMatched && isNavigation && PlatformUtil.toBoolean(metadata.getProperty("other:ParentIsSingle"), false)
					|| navigationMatched && (tableKind.equals("Entity") || tableKind.equals("Singleton"))) {
				this.sortEnabled = false;
				this.topEnabled = false;
				this.skipEnabled = false;
				this.clientPaging = false;
			}

			this.queryOptions.setRequest(request);
			setCollectionMetadata(this.requestParams, columns, isNavigation);
			String keyUrl = this.queryOptions.getKeyUrl(this.feedUrl, entitySet, metadata.getProperty("other:TableHref"));
			String countMode = this.queryOptions.getCountMode();
			// A count-only request fetches no rows, so select, sort, skip, top and client paging
			// are off, and the key URL is cleared so it cannot replace the count query.
			if(PlatformUtil.isEqual(countMode, "CountOnly")) {
				this.selectEnabled = false;
				this.sortEnabled = false;
				this.skipEnabled = false;
				this.topEnabled = false;
				this.clientPaging = false;
				if(!PlatformUtil.isNullOrEmpty(keyUrl)) {
					keyUrl = "";
				}
			}

			PageProvider pageProvider = (PageProvider)context.getObject("pageprovider");
			this.pageIndex = 0;
			this.topValue = 0;
			// TOP is honoured only for non-navigation tables and only when both the reader and
			// queryOptions allow it; -1 means the query has no TOP.
			if(this.topEnabled && this.queryOptions.supportsTop() && !isNavigation && request.getTop() > -1) {
				this.topValue = request.getTop();
			}

			int pageSize = -1;
			String apply = this.queryOptions.getApply();
			// The key URL replaces the search only when there is no $apply, filtering is allowed,
			// no baseUrl is set and no id or parent URL was chosen.
			boolean useKeyUrl = PlatformUtil.isNullOrEmpty(apply) && this.filterEnabled && !PlatformUtil.isNullOrEmpty(keyUrl) && PlatformUtil.isNullOrEmpty(this.baseUrl) && "search".equals(this.requestParams.get("urltype"));
			if(this.clientPaging && !useKeyUrl) {
				pageSize = this.settings.getInt("PageSize", 1000);
				this.skipCount = 0;
				// On the first call (no "rows@next" input), the RowPageProvider is only told the
				// page size and given a next page, and the method returns without a request. The
				// page size is PageSize, lowered to the TOP if the TOP is smaller; for example,
				// PageSize 1000 and TOP 50 give 50.
				if(pageProvider instanceof RowPageProvider) {
					this.cursorPaging = true;
					if(PlatformUtil.isNullOrEmpty(context.getInput("rows@next"))) {
						if(!passThroughPaging) {
							int requestTop = 0;
							if(this.topEnabled && this.queryOptions.supportsTop() && !isNavigation && request.getTop() > -1) {
								requestTop = request.getTop();
							}

							if(requestTop > 0 && requestTop < pageSize) {
								pageSize = requestTop;
							}

							((RowPageProvider)pageProvider).setPassThrough(false);
							((RowPageProvider)pageProvider).setPageSize(pageSize);
							((RowPageProvider)pageProvider).setNextPage("foo");
							return;
						}

						((RowPageProvider)pageProvider).setPassThrough(true);
					} else if(!passThroughPaging) {
						int[] pageSizeHolder = new int[1];
						// parseOffset returns the row offset and writes the page size into the
						// one-element array.
						this.skipCount = RowPageProvider.parseOffset(context.getInput("rows@next"), pageSizeHolder);
						pageSize = pageSizeHolder[0];
						int requestTop = 0;
						if(this.topEnabled && this.queryOptions.supportsTop() && !isNavigation && request.getTop() > -1) {
							requestTop = request.getTop();
						}

						// When TOP equals the page size, the first page already held every
						// requested row; for example, TOP 50 with page size 50 and offset 50
						// returns without a request.
						if(this.skipCount > 0 && requestTop > 0 && requestTop == pageSize) {
							return;
						}
					}
				}
			} else if(pageProvider instanceof RowPageProvider && passThroughPaging) {
				((RowPageProvider)pageProvider).setPassThrough(true);
			}

			// A "rows@next" token from any other provider is either "index|url", "cdataoffset=N"
			// or a "rabbithole=" chain; the latter two are not split on '|'.
			if(!PlatformUtil.isNullOrEmpty(context.getInput("rows@next")) && (!(pageProvider instanceof RowPageProvider) || passThroughPaging)) {
				String nextRows = context.getInput("rows@next");
				this.pageIndex = 0;
				if(this.topValue > 0) {
					this.topApplied = true;
				}

				if(!nextRows.startsWith("rabbithole=") && !nextRows.startsWith("cdataoffset=") && nextRows.indexOf("|") > -1) {
					this.pageIndex = PlatformUtil.toInt(nextRows.substring(0, nextRows.indexOf("|")));
					nextRows = nextRows.substring(nextRows.indexOf("|") + 1);
				}

				if(nextRows.indexOf("cdataoffset=") > -1) {
					// The offset follows the 12-character "cdataoffset=" prefix; "cdataoffset=40"
					// gives skipCount 40, and text that is not a number gives 0.
					this.skipCount = PlatformUtil.parseInt(nextRows.substring(12), 0);
				} else {
					this.setDirectUrl(nextRows);
					idUrl = true;
				}
			}

			// With no offset (skipCount -1), the first token number is 0; with offset 40 it is 41.
			this.cdataOffset = this.skipCount + 1;
			String relativeUrl = "";
			List<Column> keyColumns = new ArrayList<>();
			// Key names and types are sent as matching comma-separated lists; the "CData.Id" key
			// is left out.
			if(!this.useIdUrl) {
				StringBuilder keyNames = new StringBuilder();
				StringBuilder keyTypes = new StringBuilder();

				for(Column column : columns) {
					String columnName = getColumnName(column);
					if(column.isKey() && !columnName.equals("CData.Id")) {
						if(keyNames.length() > 0) {
							keyNames.append(",");
							keyTypes.append(",");
						}

						keyNames.append(columnName);
						keyTypes.append(getTypeName(column.getDataType()));
						keyColumns.add(column);
					}
				}

				this.requestParams.set("useidurl", "false");
				this.requestParams.set("keynames", keyNames.toString());
				this.requestParams.set("keytypes", keyTypes.toString());
			}

			boolean hasExpandOrApply = false;
			// Query options are built only when no direct URL is being followed, because a next
			// link already carries its own options.
			if(PlatformUtil.isNullOrEmpty(this.requestParams.get("directurl"))) {
				String select = this.queryOptions.getSelect();
				if(this.topValue > 0 && this.topEnabled) {
					this.requestParams.set("top", "" + (this.topValue > this.maxTop && this.maxTop > 0?this.maxTop:this.topValue));
					this.topApplied = true;
				}

				// A client page size replaces any top set just above.
				if(pageSize > -1 && this.topEnabled) {
					this.requestParams.set("top", "" + pageSize);
				}

				if(this.skipCount > -1 && this.skipEnabled) {
					this.requestParams.set("skip", this.skipCount + "");
				} else if(this.skipEnabled) {
					// Without a client offset, the query's own SKIP is sent; -1 gives an empty
					// value.
					this.requestParams.set("skip", "" + (request.getSkip() > -1?Integer.valueOf(request.getSkip()):""));
				}

				String selectColumns = this.appendColumns(select, keyColumns, isNavigation, navigationMatched);
				// With $apply, select and filter are not sent, and the apply text carries the
				// shaping instead.
				if(!PlatformUtil.isNullOrEmpty(apply)) {
					this.selectEnabled = false;
					this.filterEnabled = false;
					hasExpandOrApply = true;
				}

				if(useKeyUrl) {
					this.requestParams.set("urltype", "id");
					this.requestParams.set("url", keyUrl);
					this.filterEnabled = false;
					// The key URL addresses specific entities, so top and skip are removed and
					// client paging is turned off.
					if(this.clientPaging) {
						this.requestParams.remove("top");
						this.requestParams.remove("skip");
						this.clientPaging = false;
					}
				}

				this.requestParams.set("select", this.selectEnabled?selectColumns:"");
				this.requestParams.set("filter", this.filterEnabled?this.queryOptions.getFilter():"");
				this.requestParams.set("apply", apply);
				// Orderby is left empty only when sorting is off and there is no $apply; with
				// $apply the ordering is always sent.
				this.requestParams.set("orderby", !this.sortEnabled && PlatformUtil.isNullOrEmpty(apply)?"":this.queryOptions.getOrderBy());
				if(countMode.equals("CountOnly")) {
					this.clientPaging = false;
				}

				this.requestParams.set("count", countMode);
			}

			if(!idUrl && !PlatformUtil.isNullOrEmpty(this.tableHref)) {
				this.requestParams.set("tablehref", this.tableHref);
				this.requestParams.set("url", this.baseUrl);
				this.requestParams.set("urltype", this.urlType);
			} else {
				String href = metadata.getProperty("other:TableHref");
				// Navigation reads are sent to the parent's href with the property expanded,
				// except when a single parent is read directly.
				if(isNavigation) {
					if(PlatformUtil.isNullOrEmpty(this.requestParams.get("apply"))) {
						if(PlatformUtil.isEqual(metadata.getProperty("other:TableKind"), "navigation_set")) {
							this.requestParams.set("kind", "EntitySet");
						} else {
							this.requestParams.set("kind", "Singleton");
						}

						if(!parentIsSingle) {
							if(!navigationMatched) {
								hasExpandOrApply = !PlatformUtil.isNullOrEmpty(this.queryOptions.getExpand());
								this.requestParams.set("expand", this.queryOptions.getExpand());
								if(!idUrl || this.requestParams.get("url").contains("$expand=")) {
									// The href's tail names the navigation property that the
									// handler pushes down into, unless a direct id URL without
									// $expand is being used.
									this.navigationPath = href.substring(href.lastIndexOf(47) + 1);
									this.requestParams.set("pushonnavigation", this.navigationPath);
								}
							} else {
								this.requestParams.set("parentType", "navigation_set".equals(metadata.getProperty("other:TableKind"))?"EntitySet":"Singleton");
							}

							// The href is cut back to the parent's part, so the request targets
							// the parent set.
							href = href.substring(0, href.lastIndexOf(47));
						}
					} else if(!PlatformUtil.isNullOrEmpty(href)) {
						this.navigationPath = href.substring(href.lastIndexOf(47) + 1);
						href = href.substring(0, href.lastIndexOf("/"));
					}
				} else {
					this.requestParams.set("kind", metadata.getProperty("other:TableKind"));
					if(supportsExpand) {
						hasExpandOrApply = !PlatformUtil.isNullOrEmpty(this.queryOptions.getExpand());
						this.requestParams.set("expand", this.queryOptions.getExpand());
					} else {
						hasExpandOrApply = false;
					}
				}

				// With no href in the metadata, the URL is the feed URL followed by the table name
				// as a URL segment.
				if(PlatformUtil.isNullOrEmpty(href)) {
					href = this.feedUrl + PlatformUtil.toUrlSegment(tableName);
				}

				if(!navigationMatched) {
					// Only a request still marked "search" (no id, key or direct URL) is pointed
					// at the table href.
					if(this.requestParams.get("urltype").equals("search")) {
						this.requestParams.set("url", href);
						this.requestParams.set("urltype", "entityhref");
						this.requestParams.set("tablename", tableName);
						if(!PlatformUtil.isNullOrEmpty(relativeUrl)) {
							if(!relativeUrl.toLowerCase().startsWith("http://") && !relativeUrl.toLowerCase().startsWith("https://")) {
								int lastSlash = href.lastIndexOf("/");
								if(lastSlash == href.length() + 1) {
									href = href.substring(0, href.length() - 1);
									lastSlash = href.lastIndexOf("/");
								}

								relativeUrl = href.substring(0, lastSlash) + "/" + relativeUrl;
							}

							this.requestParams.set("url", relativeUrl);
						}
					}

					this.requestParams.set("tablehref", href);
				}
			}

			this.collectDateTimeColumns(metadata);
			if(!PlatformUtil.isNullOrEmpty(this.parentType)) {
				this.requestParams.set("parenttype", this.parentType);
			}

			this.applyParameters(this.requestParams);
			this.applyMetadata(this.requestParams, metadata);
			collectFlaggedValues(columns, "other:reflectvalue", request.getWhere(), this.reflectValues);
			// Reflected values must be built after the flagged WHERE values were collected,
			// because they are written into every row.
			this.reflectedValues = this.buildReflectedValues(columns, isNavigation, hasExpandOrApply);
			this.requestParams.set("useidurl", "" + this.useIdUrl);
			this.afterLoad();
			// Each page arrives through handleResult while this call runs; the page still held
			// afterwards is the last one, so it is written with lastPage true.
			context.request(new PageRequest(), this.requestParams, this);
			this.processPage(this.pendingResult, true);
			if(this.keepPaging) {
				if(!PlatformUtil.isNullOrEmpty(this.nextPageUrl) && !this.nextPageUrl.startsWith("http")) {
					if(this.nextPageUrl.startsWith("rabbithole=")) {
						this.nextPageUrl = this.buildRabbitHoleUrl(this.feedUrl, this.nextPageUrl);
					} else if(this.nextPageUrl.equals("cdataoffset")) {
						// A bare "cdataoffset" link becomes a token for the next block; for
						// example, page size 1000 and skipCount 0 give "1000|cdataoffset=1000".
						this.nextPageUrl = pageSize + "|cdataoffset=" + (this.skipCount + pageSize);
					} else {
						this.nextPageUrl = resolveUrl(this.feedUrl, this.nextPageUrl);
					}
				}

				if(pageProvider instanceof RowPageProvider) {
					// A pending chain is fetched here, page by page, before the provider gets the
					// next offset token.
					if(!passThroughPaging && !PlatformUtil.isNullOrEmpty(this.nextPageUrl) && this.nextPageUrl.startsWith("rabbithole=")) {
						this.followNextPages();
					}

					((RowPageProvider)pageProvider).setNextPage("cdataoffset=" + this.cdataOffset++);
				} else {
					((NextPageProvider)pageProvider).setNextPage(this.nextPageUrl);
				}
			} else if(!PlatformUtil.isNullOrEmpty(this.currentPageUrl) && this.cursorPaging) {
				if(pageProvider instanceof RowPageProvider) {
					if(!passThroughPaging && !PlatformUtil.isNullOrEmpty(this.nextPageUrl) && this.nextPageUrl.startsWith("rabbithole=")) {
						this.followNextPages();
					}

					((RowPageProvider)pageProvider).setNextPage(this.currentPageUrl);
				} else {
					((NextPageProvider)pageProvider).setNextPage(this.currentPageUrl);
				}
			}

			PageUrlSink pageUrlSink = (PageUrlSink)context.getObject("pageprovider");
			for(int index = 0; index < this.pageUrls.size(); ++index) {
				// URLs are numbered back from the final page index; for example, pageIndex 5 with
				// three URLs gives indexes 3, 4 and 5.
				addPageUrl(this.pageIndex - (this.pageUrls.size() - 1 - index), this.topValue, this.executionContext, this.pageUrls.get(index), !this.cursorPaging, pageUrlSink);
			}
		}
	}

	/**
	 * Hook called with the column set before each result is processed; it does nothing here.
	 */
	protected void onLoadMetadata(ColumnCollection columns, RequestParams params) throws InfoException {
	}

	/**
	 * Hook called after all request parameters are set and just before the request is sent; it
	 * does nothing here.
	 */
	public void afterLoad() throws InfoException {
	}

	/**
	 * Client paging is off unless the "UseClientSidePaging" setting is true; subclasses may decide
	 * otherwise.
	 */
	protected boolean useClientSidePaging(){
		return this.settings.getBoolean("UseClientSidePaging", false);
	}

	/**
	 * Adds missing key columns to a non-empty explicit select list. Plain tables get every key.
	 * Unmatched navigation reads get only the parent's keys, and matched ones get only the child's
	 * keys. A key counts as present if its name appears anywhere in the select text.
	 */
	protected String appendColumns(String select, List<Column> keyColumns, boolean isNavigation, boolean navigationMatched) throws InfoException {
		if(!PlatformUtil.isNullOrEmpty(select) && select.indexOf(42) == -1) {
			for(Column column : keyColumns) {
				String columnName = getColumnName(column);
				if(select.indexOf(columnName) == -1 && (!isNavigation || isNavigation && !navigationMatched && isParentColumn(column) || navigationMatched && !isParentColumn(column))) {
					select = select + "," + columnName;
				}
			}
		}

		return select;
	}

	/**
	 * Requests the chained next pages until none is left or a page with an expansion is reached.
	 */
	private void followNextPages() throws InfoException {
		// Each pass takes the first URL of the chain, and the rest waits in pendingNextUrl. The
		// loop ends when no rest remains or the URL carries "$expand", in which case that URL is
		// set but not requested here. When a page gives no link of its own, the remaining chain is
		// used.
		while(!PlatformUtil.isNullOrEmpty(this.nextPageUrl)) {
			String url = this.setDirectUrl(this.nextPageUrl);
			this.nextPageUrl = "";
			if(PlatformUtil.isNullOrEmpty(this.pendingNextUrl) || url.contains("$expand")) {
				break;
			}

			this.executionContext.request(new PageRequest(), this.requestParams, this);
			if(PlatformUtil.isNullOrEmpty(this.nextPageUrl)) {
				this.nextPageUrl = this.pendingNextUrl;
			}
		}
	}

	private String setDirectUrl(String url) throws InfoException {
		// For example, "rabbithole=A|B|C" requests A and keeps "rabbithole=B|C", while
		// "rabbithole=A" requests A with nothing pending.
		if(url.startsWith("rabbithole=")) {
			if(url.indexOf("|") > -1) {
				String chain = url.substring(11);
				this.pendingNextUrl = "rabbithole=" + chain.substring(chain.indexOf(124) + 1);
				url = chain.substring(0, chain.indexOf(124));
			} else {
				this.pendingNextUrl = "";
				url = url.substring(11);
			}
		} else {
			// a plain URL (a last link resolved by processPage, or the server's) ends the chain
			this.pendingNextUrl = "";
		}

		if(!url.contains("$expand=") && this.clearNavigation) {
			this.requestParams.remove("pushonnavigation");
			this.requestParams.remove("parentType");
			this.requestParams.remove("navigationType");
			this.navigationPath = "";
		}

		// "directurl" is what stops loadFeed from rebuilding the query options for a URL that
		// already has them.
		this.requestParams.set("url", url);
		this.requestParams.set("directurl", url);
		this.requestParams.set("urltype", "direct");
		return url;
	}

	/**
	 * Inputs are the reflect-value columns that have an equality in the WHERE clause, sent as
	 * name='value' pairs. Each result row repeats the input values and then sets every output
	 * column, with null values kept as null. Any failure, including from parsing or execution, is
	 * raised as an InvalidRequestException.
	 */
	private void executeStoredProcedure(SqlQuery request, String procedureName, Column[] columns) throws InfoException {
		ArrayList<String> inputNames = new ArrayList<>();
		ArrayList<String> inputValues = new ArrayList<>();

		for(Column column : columns) {
			if(PlatformUtil.toBoolean(column.getProperty("other:reflectvalue"), false)) {
				String value = findProcedureInput(request.getWhere(), column.getName());
				if(value != null) {
					inputNames.add(column.getName());
					inputValues.add(value);
				}
			}
		}

		StringBuilder arguments = new StringBuilder();

		for(int index = 0; index < inputNames.size(); ++index) {
			if(index > 0) {
				arguments.append(",");
			}

			// single quotes inside the value are doubled so that it stays one string literal
			arguments.append(inputNames.get(index)).append("='").append(inputValues.get(index).replace("'", "''")).append("'");
		}

		SqlQuery procedureQuery = SqlQuery.parse("EXECUTE " + procedureName + " " + arguments.toString());

		try {
			Table results = this.executeProcedure(procedureQuery);

			while(results.next()) {
				for(int index = 0; index < inputNames.size(); ++index) {
					this.executionContext.setValue(inputNames.get(index), inputValues.get(index));
				}

				for(Column column : results.getColumns()) {
					Object value = results.getValue(column.getOrdinal());
					this.executionContext.setValue(column.getName(), value == null?null:value.toString());
				}

				this.executionContext.commitRow();
			}
		} catch (Exception ex) {
			throw new InvalidRequestException(ex);
		}
	}

	/**
	 * Collection-typed columns are listed by their internal name when one is set; navigation keys
	 * are skipped. Names holding either bracket character tested are sent both as written and
	 * lower-cased, so the handler can rename them.
	 */
	private static void setCollectionMetadata(RequestParams params, Column[] columns, boolean isNavigation) throws InfoException {
		StringBuilder collections = new StringBuilder();
		params.reset("elementmap:path");

		for(Column column : columns) {
			if((!isNavigation || !column.isKey()) && PlatformUtil.toBoolean(column.getProperty("other:iscollection"), false)) {
				String name = column.getName();
				if(!PlatformUtil.isNullOrEmpty(column.getProperty("other:internalcolumnname"))) {
					name = column.getProperty("other:internalcolumnname");
				}

				collections.append((collections.length() > 0?",":"") + name);
			}

			if(column.getName().indexOf(91) > -1 || column.getName().indexOf(93) > -1) {
				params.add("renamepath", column.getName());
				params.add("rename", column.getName().toLowerCase());
			}
		}

		params.set("collections", collections.toString());
	}

	/**
	 * Tried only when no parent filter is found. On success, the request targets the parent URL
	 * with the navigation name as the entity set, the parent keys are saved as reflected values,
	 * and the caller's useIdUrl is restored; on failure, useIdUrl is left false.
	 */
	private boolean resolveNavigationParent(Context context, RequestParams params, TableMetadata metadata, Column[] columns, SqlQuery request) throws InfoException {
		boolean matched = false;
		String href = metadata.getProperty("other:TableHref");
		String navigationName = href.substring(href.lastIndexOf(47) + 1);
		if(!hasParentFilter(columns, this.settings, request, PlatformUtil.toBoolean(metadata.getProperty("other:ParentIsSingle"), false))) {
			boolean useIdUrl = this.useIdUrl;
			this.useIdUrl = false;
			String parentUrl = buildParentUrl(request.getWhere(), metadata, this.getServiceVersion());
			if(!PlatformUtil.isNullOrEmpty(parentUrl)) {
				collectParentKeyValues(columns, this.reflectValues, request.getWhere());
				matched = true;
				this.useIdUrl = useIdUrl;
				this.requestParams.set("url", parentUrl);
				this.requestParams.set("tablehref", parentUrl);
				this.requestParams.set("entityset", navigationName);
				this.requestParams.set("urltype", "search");
				this.searchMatched = true;
			}
		}

		return matched;
	}

	private static void addParentIds(Column[] columns, RequestParams params) throws InfoException {
		for(Column column : columns) {
			if(isParentColumn(column)) {
				params.set("parentid:" + getColumnName(column), column.getName());
			}
		}
	}

	/**
	 * Only parent columns that are also keys and have a non-empty value in the criteria are saved,
	 * so each row can be given its parent's key.
	 */
	private static void collectParentKeyValues(Column[] columns, Hashtable<String, String> values, TranslatedExpression criteria) throws InfoException {
		for(Column column : columns) {
			if(column.isKey() && isParentColumn(column)) {
				String value = EntityParser.findValue(criteria, column.getName());
				if(!PlatformUtil.isNullOrEmpty(value)) {
					values.put(column.getName(), value);
				}
			}
		}
	}

	/**
	 * A column is used only when the property is non-empty and true; null criteria collect
	 * nothing.
	 */
	private static void collectFlaggedValues(Column[] columns, String property, TranslatedExpression criteria, Hashtable<String, String> values) throws InfoException {
		for(Column column : columns) {
			if(!PlatformUtil.isNullOrEmpty(column.getProperty(property)) && PlatformUtil.toBoolean(column.getProperty(property), false) && criteria != null) {
				String value = EntityParser.findValue(criteria, column.getName());
				if(!PlatformUtil.isNullOrEmpty(value)) {
					values.put(column.getName(), value);
				}
			}
		}
	}

	/**
	 * Nothing is collected when entityName is empty; matching names are appended, not replaced.
	 */
	protected void collectDateTimeColumns (TableMetadata metadata) throws InfoException {
		if (!PlatformUtil.isNullOrEmpty(this.entityName)) {
			ColumnCollection tableColumns = EntityParser.getColumnCollection(this.executionContext, metadata.getCatalog(), metadata.getSchema(), metadata.getTableName());

			for (int index = 0; index < tableColumns.getCount(); ++index) {
				Column column = tableColumns.getColumn(index);
				if (column.getDataType() == 93 && "Edm.DateTime".equals(column.getProperty("other:internaldatatype"))) {
					this.dateTimeColumns.add(column.getName().toLowerCase());
				}
			}
		}

	}

	//#ENDREGION

	//#REGION DATA PROCESSING
	@Override
	public void handleResult(RequestParams result) throws InfoException {
		// The new result is only held; the one held before is written now as a non-final page.
		this.onLoadMetadata(this.queryOptions.columns, result);
		this.processPage(this.pendingResult, false);
		this.pendingResult = result;
	}

	private void processPage(RequestParams result, boolean lastPage) throws InfoException {
		if(result != null) {
			// Only the first page with rows remaps columns; an "odata:count" attribute also fills
			// "count" when that is missing.
			if(this.firstPage && this.query != null && result.hasRows()) {
				HashMap attributes = result.getAttributes();
				if(attributes.containsKey("odata:count") && !attributes.containsKey("count")) {
					attributes.put("count", attributes.get("odata:count"));
				}

				EntityParser.mapResultColumns(result, this.query.getStatement().getColumns());
			}

			++this.pageIndex;
			// By default, the page's URL is the link already known before this page was read.
			this.currentPageUrl = this.nextPageUrl;
			if(this.firstPage && !PlatformUtil.isNullOrEmpty(result.get("meta:keeppaging"))) {
				this.keepPaging = true;
				this.nextPageUrl = result.get("meta:keeppaging");
			} else {
				// A new link is looked for only when none is known yet or a chain is in progress,
				// and only for a page with rows.
				if((PlatformUtil.isNullOrEmpty(this.nextPageUrl) || !PlatformUtil.isNullOrEmpty(this.pendingNextUrl)) && result.hasRows()) {
					result.moveFirst();
					if(this.customPaging) {
						this.nextPageUrl = getCustomNextPage(result, this.requestParams);
					} else {
						String nextPage;
						if(result.getAttributes().containsKey("meta:nextpage")) {
							nextPage = result.get("meta:nextpage");
							if(!PlatformUtil.isNullOrEmpty(this.pendingNextUrl) && !PlatformUtil.isNullOrEmpty(nextPage)) {
								// A link found during a chain is put in front of the rest; for
								// example, link X with pending "rabbithole=B|C" gives
								// "rabbithole=X|B|C".
								this.nextPageUrl = "rabbithole=" + (nextPage.startsWith("rabbithole=")?nextPage.substring(11):nextPage) + "|" + this.pendingNextUrl.substring(11);
							} else if(!PlatformUtil.isNullOrEmpty(nextPage)) {
								this.nextPageUrl = nextPage;
							} else if(!PlatformUtil.isNullOrEmpty(this.pendingNextUrl)) {
								this.nextPageUrl = this.pendingNextUrl;
							}
						} else if(!PlatformUtil.isNullOrEmpty(this.pendingNextUrl)) {
							this.nextPageUrl = this.pendingNextUrl;
						}
					}

					// Links not starting with "http" are relative and are resolved against the
					// feed URL.
					if(!PlatformUtil.isNullOrEmpty(this.nextPageUrl) && !this.nextPageUrl.startsWith("http")) {
						if(this.nextPageUrl.startsWith("rabbithole=")) {
							this.nextPageUrl = this.buildRabbitHoleUrl(this.feedUrl, this.nextPageUrl);
						} else {
							this.nextPageUrl = resolveUrl(this.feedUrl, this.nextPageUrl);
						}
					}

					this.currentPageUrl = this.nextPageUrl;
				}

				if(this.clientPaging) {
					// Client paging replaces the page URL with the next offset token.
					this.currentPageUrl = "cdataoffset=" + this.cdataOffset++;
				}

				if(!PlatformUtil.isNullOrEmpty(this.nextPageUrl) && !this.nextPageUrl.equals(this.lastPageUrl)) {
					this.pageUrls.add(this.nextPageUrl);
				}

				this.lastPageUrl = this.nextPageUrl;
				// Row headers are written for the first page and the final page only.
				writeResult(result, this.firstPage || lastPage, this.reflectedValues, this.navigationPath, this.currentPageUrl, this.pageIndex, !this.cursorPaging, this.topValue, this.reflectValues, this.dateTimeColumns);
				this.firstPage = false;
			}
		}
	}

	/**
	 * Resolves each '|'-separated URL of a chained "rabbithole=" link against the feed URL.
	 */
	private String buildRabbitHoleUrl(String feedUrl, String chainedUrl) {
		// For example, "rabbithole=a|b" gives "rabbithole=" followed by the two resolved URLs
		// joined by a bar, and a one-URL chain comes back as a plain resolved URL without the
		// prefix.
		String[] urls = PlatformUtil.split(chainedUrl, true, '|');
		urls[0] = urls[0].substring(11);
		StringBuilder builder = new StringBuilder();

		for(String url : urls) {
			builder.append(builder.length() > 0?"|":"rabbithole=").append(resolveUrl(feedUrl, url));
		}

		if(builder.indexOf("|") == -1) {
			builder.replace(0, 11, "");
		}

		return builder.toString();
	}

	private static String resolveUrl(String feedUrl, String url) {
		if(!url.toLowerCase().startsWith("http") && feedUrl != null) {
			if(url.indexOf(47) == 0) {
				url = url.substring(1);
			}

			if(url.startsWith(feedUrl.substring(feedUrl.lastIndexOf("/") + 1))) {
				feedUrl = feedUrl.substring(0, feedUrl.lastIndexOf(47) + 1);
			}

			String resolved = (feedUrl.endsWith("/")?feedUrl:feedUrl + "/") + url;
			String withoutScheme;
			if(feedUrl.startsWith("https")) {
				withoutScheme = feedUrl.substring(8);
			} else {
				withoutScheme = feedUrl.substring(7);
			}

			if(withoutScheme.indexOf(47) > -1 && withoutScheme.indexOf(47) < withoutScheme.length() - 1) {
				String path = withoutScheme.substring(withoutScheme.indexOf(47) + 1);
				if(url.startsWith(path)) {
					resolved = (feedUrl.endsWith("/")?feedUrl:feedUrl + "/") + url.substring(path.length());
				}
			}

			return resolved;
		} else {
			return url;
		}
	}


	/**
	 * Searches only AND branches, left first, and returns null when the column is absent. OR is
	 * rejected, a comparison on the column must use '=', and the value is taken from a literal on
	 * either side.
	 */
	private static String findProcedureInput(TranslatedExpression expression, String columnName) throws InfoException {
		if(expression == null) {
			return null;
		} else {
			String value = null;
			if(expression instanceof LogicalExpression) {
				LogicalExpression logical = (LogicalExpression)expression;
				if(logical.getOperator() == LogicalOperator.And) {
					value = findProcedureInput(logical.getLeft(), columnName);
					if(value == null) {
						value = findProcedureInput(logical.getRight(), columnName);
					}
				} else if(logical.getOperator() == LogicalOperator.Or) {
					throw ODataErrors.create("", "The \'OR\' logical operator is not allowed in queries from stored procedures listed as views.", new Object[0]);
				}
			} else if(expression instanceof ComparisonExpression) {
				ComparisonExpression binary = (ComparisonExpression)expression;
				boolean referencesColumn = binary.getLeft() instanceof ColumnAssignment && PlatformUtil.isEqual(((ColumnAssignment)binary.getLeft()).getColumnName(), columnName) || binary.getRight() instanceof ColumnAssignment && PlatformUtil.isEqual(((ColumnAssignment)binary.getRight()).getColumnName(), columnName);
				if(referencesColumn) {
					Operator operator = binary.getOperator();
					if(operator != Operator.EQUAL) {
						throw ODataErrors.create("", "The \'{0}\' operator is not supported. Only the \'=\' operator is supported for the view columns which are inputs of a stored procedure.", new Object[]{operator.getSymbol()});
					}

					if(binary.getRight() instanceof TypedLiteral) {
						value = binary.getRight().getValue().asString((String)null);
					} else if(binary.getLeft() instanceof TypedLiteral) {
						value = binary.getLeft().getValue().asString((String)null);
					}
				}
			}

			return value;
		}
	}

	private static void addPageUrl(int pageIndex, int topValue, Context context, String url, boolean enabled, PageUrlSink sink) {
		// In effect, a URL is added only when it is non-empty, listing is enabled, and either
		// there is no TOP or the index is below it; with TOP 3, indexes 1 and 2 are added but 3 is
		// not.
		if((pageIndex <= topValue || topValue <= 0) && (pageIndex < topValue || topValue <= 0) && !PlatformUtil.isNullOrEmpty(url) && enabled) {
			sink.addPage(pageIndex + "|" + url);
		}

	}
	//#ENDREGION
}
