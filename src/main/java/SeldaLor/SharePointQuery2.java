/*
 * Runs a list query. It initializes from the context and configures OAuth on the service, and when
 * the parsed query names a table it reads that table's metadata and builds the query options. For
 * the six tables whose rows hang off a list, item, principal or group, it takes those ids from the
 * WHERE clause, fills the matching URL template from the table metadata and points the inherited
 * current and base URLs at the result. It then stores the API URL and limits in settings and hands
 * off to the inherited runQuery, turning one failure on Files into a clearer error.
 */
package SeldaLor;

public class SharePointQuery2 extends SharePointFeedReader implements Cursor {
    /**
     * Kept as a string because it is written both into the query options and into settings.
     */
    private static final String maxSelectLength = "1500";

    @Override
    public void execute(Context context) throws InfoException {
        super.initialize(context);
        setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
        maxTop = 5000;
        supportsFormulas = true;
        String table = "";
        OAuthAuthenticator.configure(service, context, super.settings);
        ParsedQuery handle = (ParsedQuery) context.getAttribute("query");
        // With no parsed query or no table, table stays empty, no URL is rebuilt, and the query
        // still runs with the inherited URLs.
        if (handle != null) {
            if (handle.getTable() != null) {
                table = handle.getTable().getTableName().getName();
                DataRecord queryMetadata = EntityParser.getTableMetadata(context, table, true);
                // Large lists switch off sort, skip and top unless DisableFilterLimit is true.
                // With itemcount 4950 and the property unset, 4950 >= 4950 and the default false
                // apply, so all three are switched off. A missing or unparsable count falls back
                // to 0 and leaves them on.
                if (PlatformUtil.parseInt(queryMetadata.getValue("other:itemcount"), 0) >= 4950 && !PlatformUtil.parseBoolean(service.getProperty("DisableFilterLimit"), false)) {
                    sortEnabled = false;
                    skipEnabled = false;
                    topEnabled = false;
                }

                queryOptions = new SharePointQueryOptions();
                ((SharePointQueryOptions) queryOptions).setDisableFilterLimit(PlatformUtil.parseBoolean(service.getProperty("DisableFilterLimit"), false));
                ((SharePointQueryOptions) queryOptions).setColumns(EntityParser.getColumns(service, null, null, table, true, false));
                ((SharePointQueryOptions) queryOptions).setMaxSelectLength(maxSelectLength);
                if (PlatformUtil.isEqual(table, "Attachments") || PlatformUtil.isEqual(table, "RoleAssignments") || PlatformUtil.isEqual(table, "RoleAssignmentMember") || PlatformUtil.isEqual(table, "RoleDefinitionBindings") || PlatformUtil.isEqual(table, "Subsites") || PlatformUtil.isEqual(table, "Users")) {
                    // For these tables the WHERE values are built into the request URL below
                    // rather than sent as a filter.
                    filterEnabled = false;
                    String listName = EntityParser.getValue(handle.getTable().getWhereClause(), "list");
                    String itemId = EntityParser.getValue(handle.getTable().getWhereClause(), "itemid");
                    String groupId = EntityParser.getValue(handle.getTable().getWhereClause(), "groupid");
                    String principalId = EntityParser.getValue(handle.getTable().getWhereClause(), "PrincipalId");
                    if (!PlatformUtil.isNullOrEmpty(listName)) {
                        // Quotes are doubled before URL encoding so the doubled quotes get encoded
                        // too, and any '+' the encoder produced is then rewritten as %20; Bob's
                        // becomes Bob''s before encoding.
                        listName = PlatformUtil.replace(listName, "'", "''");
                        listName = PlatformUtil.urlEncode(listName);
                        listName = PlatformUtil.replace(listName, "+", "%20");
                    }
                    // Attachments need both a list and an item id, and the two role-member tables
                    // need PrincipalId; otherwise the request fails before any URL is built.
                    if ((PlatformUtil.isNullOrEmpty(listName) || PlatformUtil.isNullOrEmpty(itemId)) && PlatformUtil.isEqual(table, "Attachments")) {
                        throw new InfoException("500", "Both a List and an ItemId must be specified to return Attachments.");
                    } else if ((PlatformUtil.isEqual(table, "RoleAssignmentMember") || PlatformUtil.isEqual(table, "RoleDefinitionBindings")) && PlatformUtil.isNullOrEmpty(principalId)) {
                        throw new InfoException("500", "PrincipalId must be specified to return " + table);
                    } else {
                        if (!PlatformUtil.isEqual(table, "Attachments") && !PlatformUtil.isEqual(table, "Subsites")) {
                            if (PlatformUtil.isEqual(table, "RoleAssignments") || PlatformUtil.isEqual(table, "RoleAssignmentMember") || PlatformUtil.isEqual(table, "RoleDefinitionBindings") || PlatformUtil.isEqual(table, "Users")) {
                                // tablehref holds semicolon-separated templates. For the role
                                // tables, index 0 is used without a list, 1 with a list and 2 with
                                // a list and an item id; for Users, index 0 is used without a
                                // group and 1 with {GroupId}. An item id without a list is
                                // rejected with 400.
                                String[] urls = PlatformUtil.split(queryMetadata.getValue("other:tablehref"), ";");
                                if (PlatformUtil.isEqual(table, "RoleAssignments")) {
                                    if (PlatformUtil.isNullOrEmpty(itemId)) {
                                        super.currentUrl = super.baseUrl = super.rootUrl + (PlatformUtil.isNullOrEmpty(listName) ? urls[0] : PlatformUtil.replace(urls[1], "{List}", listName));
                                    } else if (PlatformUtil.isNullOrEmpty(listName)) {
                                        throw new InfoException("400", "ListName must be specified along with the Item id to return " + table);
                                    } else {
                                        super.currentUrl = super.baseUrl = super.rootUrl + PlatformUtil.replace(PlatformUtil.replace(PlatformUtil.replace(urls[2], "{PrincipalId}", principalId), "{List}", listName), "{ItemId}", itemId);
                                    }
                                } else if (PlatformUtil.isEqual(table, "RoleAssignmentMember") || PlatformUtil.isEqual(table, "RoleDefinitionBindings")) {
                                    if (PlatformUtil.isNullOrEmpty(itemId)) {
                                        super.currentUrl = super.baseUrl = super.rootUrl + (PlatformUtil.isNullOrEmpty(listName) ? PlatformUtil.replace(urls[0], "{PrincipalId}", principalId) : PlatformUtil.replace(PlatformUtil.replace(urls[1], "{PrincipalId}", principalId), "{List}", listName));
                                    } else if (PlatformUtil.isNullOrEmpty(listName)) {
                                        throw new InfoException("400", "ListName must be specified along with the Item id to return " + table);
                                    } else {
                                        super.currentUrl = super.baseUrl = super.rootUrl + PlatformUtil.replace(PlatformUtil.replace(PlatformUtil.replace(urls[2], "{PrincipalId}", principalId), "{List}", listName), "{ItemId}", itemId);
                                    }
                                } else {
                                    super.currentUrl = super.baseUrl = super.rootUrl + (PlatformUtil.isNullOrEmpty(groupId) ? urls[0] : PlatformUtil.replace(urls[1], "{GroupId}", groupId));
                                }
                            }
                        } else if (PlatformUtil.isEqual(table, "Attachments")) {
                            // Attachments uses a single template filled with {List} and {ItemID};
                            // Subsites below uses its template unchanged.
                            super.currentUrl = super.baseUrl = super.rootUrl + queryMetadata.getValue("other:tablehref").replace("{List}", listName).replace("{ItemID}", itemId);
                        } else {
                            super.currentUrl = super.baseUrl = super.rootUrl + queryMetadata.getValue("other:tablehref");
                        }
                    }
                }
            }
        }
        // These settings are written for every table, whether or not a URL was built above; the
        // url setting always points at the site's _api root.
        this.settings.setValue("url", super.rootUrl + "_api");
        this.settings.setValue("maxselectlength", maxSelectLength);
        this.settings.setValue("setIndexParentNodes", "true");
        try {
            super.runQuery(context);
        } catch (InfoException ex) {
            // A Files query against a bare server root, where rootUrl equals the server URL plus a
            // slash, that fails with Unknown error is reported as a 400 asking for a site in the
            // URL. Every other failure is rethrown unchanged.
            if (PlatformUtil.isEqual("Files", table) && PlatformUtil.isEqual(super.rootUrl, PlatformUtil.getServerUrl(super.rootUrl, true) + "/") && PlatformUtil.contains(PlatformUtil.getMessage(ex), "Unknown error", true)) {
                throw new InfoException("400", "Site must be specified in the URL connection property to return Files");
            }
            throw ex;
        }
    }
}
