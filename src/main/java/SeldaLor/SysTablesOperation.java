/*
 * Loads the site's lists through a ListColumnClient and writes one output row per list by setting
 * the row's values on the context and calling addRow. A load failure is logged and handed to
 * SharePointSettings, and no rows follow. Lists marked Hidden are skipped unless showhiddencolumns
 * is true. A version row can follow each list row, and row() drops any row whose name differs from
 * the TableName input.
 */
package SeldaLor;

/**
 * The sharepointadoSysTables operation: one row per list of the site (GetListCollection), with
 * tablename, internaltablename, originaltableid, originaltablename, isversionview, tabletype,
 * basetemplate, defaultviewurl and itemcount. With showversionviews, each list also gets a
 * version view "{list}_Versions". A TableName input keeps only that table.
 */
public class SysTablesOperation implements Cursor {
    public void execute(Context context) throws ConnectorException {
        ListColumnClient client = new ListColumnClient(null);
        // The client takes its settings from the context before loadLists makes the first request.
        SharePointSettings.configureConnection(context, client);
        try {
            client.loadLists();
            SharePointSettings.logConnection(context, client);
        } catch (WrappedProtocolException e) {
            SharePointSettings.logConnectionError(context, client, e);
            SharePointSettings.rethrowPlatformError(context, e);
            // Stops here even if the rethrow call returns, so no rows are read from a client that
            // did not load.
            return;
        }
        String only = context.getInput("TableName");
        // A missing or unparsable input counts as false for both flags.
        boolean versionViews = PlatformUtil.parseBoolean(context.getInput("showversionviews"), false);
        boolean showHidden = PlatformUtil.parseBoolean(context.getInput("showhiddencolumns"), false);
        for (int i = 0; i < client.getListCount(); i++) {
            String title = client.getListAttribute(i, "Title");
            // A hidden list is skipped whole, so it gets no version row either.
            if (!showHidden && PlatformUtil.parseBoolean(client.getListAttribute(i, "Hidden"), false)) {
                continue;
            }
            String template = SharePointSettings.getListTemplateName(client.getListAttribute(i, "ServerTemplate"));
            row(context, only, title, title, client.getListAttribute(i, "ID"), title, false, template,
                client.getListAttribute(i, "DefaultViewUrl"), client.getListAttribute(i, "ItemCount"));
            if (versionViews) {
                // Example: list "Tasks" yields "Tasks" as TABLE, then "Tasks_Versions" as VIEW.
                // Both rows share the internal name, id, template, URL and count.
                row(context, only, title + "_Versions", title, client.getListAttribute(i, "ID"), title, true, template,
                    client.getListAttribute(i, "DefaultViewUrl"), client.getListAttribute(i, "ItemCount"));
            }
        }
    }

    private static void row(Context context, String only, String table, String internal, String id, String original, boolean versionView,
        String template, String viewUrl, String count) throws InfoException {
        // An empty filter keeps every row. Otherwise the name must match ignoring case, so
        // "tasks_versions" keeps only the version row of "Tasks".
        if (!PlatformUtil.isEmpty(only) && !only.equalsIgnoreCase(table)) {
            return;
        }
        context.setValue("tablename", table);
        context.setValue("internaltablename", internal);
        context.setValue("originaltableid", id);
        context.setValue("originaltablename", original);
        context.setValue("isversionview", PlatformUtil.formatBoolean(versionView));
        context.setValue("tabletype", versionView ? "VIEW" : "TABLE");
        context.setValue("basetemplate", template);
        context.setValue("defaultviewurl", viewUrl);
        context.setValue("itemcount", count);
        // Every setValue above has to come before this call, which ends the row.
        context.addRow();
    }

    public String getDescription() {
        return "sharepointadoSysTables";
    }
}
