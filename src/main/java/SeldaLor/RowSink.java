package SeldaLor;

/**
 * One page of list items (GetListItems). Inputs: list, filter (the CAML Query, or its Where),
 * fields (a ViewFields element or a comma list; none for all), maxresults (the row limit),
 * itemmarker (the page to go on from), viewid, queryoptions (a whole QueryOptions element),
 * expandrecurrence and subfolder. Each row is committed with its fields by lower-case internal
 * name (without "ows_") and "itemmarker", the marker of the next page ("" on the last page).
 */
public class RowSink implements Cursor {
    public void execute(Context context) throws ConnectorException {
        // Fails before any connection is set up when no list is given.
        SharePointSettings.requireInput("list", context);
        ListItems items = new ListItems((RowListener) null);
        SharePointSettings.configureConnection(context, items);
        items.setListName(context.getInput("list"));
        items.setQuery(context.getInput("filter"));
        String fields = context.getInput("fields");
        if (!PlatformUtil.isEmpty(fields)) {
            // A ViewFields element is turned into the comma list of its FieldRef Name attributes.
            if (fields.trim().startsWith("<")) {
                StringBuilder names = new StringBuilder();
                for (ScriptNode f : InfoReader.parseScript(fields).children) {
                    if (f.name.equalsIgnoreCase("FieldRef") && f.get("Name") != null) {
                        names.append(names.length() > 0 ? "," : "").append(f.get("Name"));
                    }
                }
                // With no named FieldRef the list is empty, yet IncludedFields is still added.
                fields = names.toString();
            }
            items.addParameter("IncludedFields=" + fields);
        }
        // Empty inputs add no parameter; the others pass as name=value text.
        setting(items, "RowLimit", context.getInput("maxresults"));
        setting(items, "ItemMarker", context.getInput("itemmarker"));
        setting(items, "ViewName", context.getInput("viewid"));
        setting(items, "QueryOptions", context.getInput("queryoptions"));
        setting(items, "ExpandRecurrence", context.getInput("expandrecurrence"));
        setting(items, "Subfolder", context.getInput("subfolder"));
        try {
            items.execute();
            SharePointSettings.logConnection(context, items);
        } catch (WrappedProtocolException e) {
            // Logged, then rethrown as InvalidRequestException; no row is committed then.
            SharePointSettings.logConnectionError(context, items, e);
            throw new InvalidRequestException(e);
        }
        // No next position means the last page, so every row carries an empty marker.
        String marker = PlatformUtil.orDefault(items.getNextPosition(), "");
        for (int r = 0; r < items.getRowCount(); r++) {
            org.w3c.dom.NamedNodeMap attrs = items.getRow(r).getAttributes();
            for (int c = 0; c < attrs.getLength(); c++) {
                String name = attrs.item(c).getNodeName();
                // Only a leading ows_ is removed; other names keep their form, lowercased.
                if (name.startsWith("ows_")) {
                    name = name.substring(4);
                }
                context.setValue(name.toLowerCase(), attrs.item(c).getNodeValue());
            }
            // Set after the attributes, so it replaces any ows_itemmarker value.
            context.setValue("itemmarker", marker);
            context.addRow();
        }
    }

    private static void setting(ListItems items, String name, String value) {
        if (!PlatformUtil.isEmpty(value)) {
            items.addParameter(name + "=" + value);
        }
    }

    public String getDescription() {
        return "GetListItems";
    }
}
