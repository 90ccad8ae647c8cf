package SeldaLor;

/** Reads the service document of the inputs' url and pushes one row per collection. */
public class TableListRequest implements Cursor {
    public void execute(Context context) throws ConnectorException {
        ODataClient client = new ODataClient(context);
        client.setODataVersion(context.getValue("odataversion"));
        // The format is set only when it is given and is not AUTO (in any case); otherwise the
        // client keeps its own.
        if (!PlatformUtil.isEmpty(context.getValue("format")) && !PlatformUtil.equalsIgnoreCase(context.getValue("format"), "AUTO")) {
            client.setFormat(context.getValue("format"));
        }
        // The version and format must be set before this fetch.
        client.fetchServiceDocument();
    }

    public String getDescription() {
        return "service document";
    }
}
