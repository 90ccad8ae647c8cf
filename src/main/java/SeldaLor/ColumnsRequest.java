/*
 * Loads one list's field definitions through a ListColumnClient set up from the context, then
 * writes one context record per field by setting each output value and calling addRow. A version
 * view first writes an extra key record named Version. The connection is logged after a successful
 * load; a protocol failure is logged, then rethrown as InvalidRequestException.
 */
package SeldaLor;

/**
 * Reads the fields of one list (GetList on the "list" input) and commits one record per field:
 * name, displayname, type ("Calculated(Number)" for a calculated field with its result type),
 * hidden, readonly, frombasetype, required, iskey, columnsize and filterable.
 */
public class ColumnsRequest implements Cursor {
    /** Set for a version view: a key column "Version" comes before the fields. */
    protected boolean versionView;

    public void execute(Context context) throws ConnectorException {
        SharePointSettings.requireInput("list", context);
        ListColumnClient client = new ListColumnClient(null);
        SharePointSettings.configureConnection(context, client);
        try {
            client.loadColumns(context.getInput("list"));
            SharePointSettings.logConnection(context, client);
        } catch (WrappedProtocolException e) {
            SharePointSettings.logConnectionError(context, client, e);
            throw new InvalidRequestException(e);
        }
        // Written before the loop so Version is the first record, ahead of every field.
        if (versionView) {
            context.setValue("name", "Version");
            context.setValue("displayname", "Version");
            context.setValue("type", "Text");
            context.setValue("readonly", "true");
            context.setValue("iskey", "true");
            context.setValue("columnsize", "255");
            context.addRow();
        }
        for (int i = 0; i < client.getColumnCount(); i++) {
            String type = client.getColumnAttribute(i, "Type");
            String result = client.getColumnAttribute(i, "ResultType");
            // A field with Type Calculated and ResultType Number is reported as
            // Calculated(Number); with an empty result type the plain Type is kept.
            if ("Calculated".equalsIgnoreCase(type) && !PlatformUtil.isEmpty(result)) {
                type = "Calculated(" + result + ")";
            }
            // Counter fields count as keys even when PrimaryKey is absent, since that attribute
            // defaults to false.
            boolean key = PlatformUtil.parseBoolean(client.getColumnAttribute(i, "PrimaryKey"), false) || "Counter".equalsIgnoreCase(type);
            context.setValue("name", client.getColumnAttribute(i, "Name"));
            context.setValue("displayname", client.getColumnAttribute(i, "DisplayName"));
            context.setValue("type", type);
            // Each flag is parsed with a false default and formatted again, so the output holds
            // formatBoolean's form rather than the raw attribute text.
            context.setValue("hidden", PlatformUtil.formatBoolean(PlatformUtil.parseBoolean(client.getColumnAttribute(i, "Hidden"), false)));
            context.setValue("readonly", PlatformUtil.formatBoolean(PlatformUtil.parseBoolean(client.getColumnAttribute(i, "ReadOnly"), false)));
            context.setValue("frombasetype", PlatformUtil.formatBoolean(PlatformUtil.parseBoolean(client.getColumnAttribute(i, "FromBaseType"), false)));
            context.setValue("required", PlatformUtil.formatBoolean(PlatformUtil.parseBoolean(client.getColumnAttribute(i, "Required"), false)));
            context.setValue("iskey", PlatformUtil.formatBoolean(key));
            // A missing MaxLength gives "0" and a missing Filterable gives "true"; both pass
            // through as text without being parsed.
            context.setValue("columnsize", PlatformUtil.orDefault(client.getColumnAttribute(i, "MaxLength"), "0"));
            context.setValue("filterable", PlatformUtil.orDefault(client.getColumnAttribute(i, "Filterable"), "true"));
            context.addRow();
        }
    }

    public String getDescription() {
        return "GetList";
    }
}
