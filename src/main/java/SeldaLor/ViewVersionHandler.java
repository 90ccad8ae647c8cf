/*
 * Picks the cursor for a query instead of reading rows itself. It looks the queried table up in
 * the connection's metadata and installs SharePointListReader when the table carries a true
 * isversionview flag, and SharePointQuery otherwise.
 */
package SeldaLor;

public class ViewVersionHandler implements Cursor {
    @Override
    public void execute(Context context) throws InfoException {
        QualifiedName name = ((ParsedQuery) context.getAttribute("query")).getTable().getQualifiedName();
        ConnectionContext subContext = (ConnectionContext) context.getAttribute("connection");
        String tableName = name.getTableName();
        TableMetadata specialTable = subContext.getTableMetadata(name.getCatalog(), name.getSchema(), tableName, true);
        // Absent tables or missing and unparsable flags count as false.
        if (!specialTable.contains(tableName) || !PlatformUtil.parseBoolean(specialTable.getProperty(tableName, "isversionview"), false)) {
            context.setCursor(new SharePointQuery());
        } else {
            context.setCursor(new SharePointListReader());
        }
    }

    @Override
    public String getDescription() {
        return "";
    }
}
