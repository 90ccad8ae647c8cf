package SeldaLor;

/** spsDeleteListColumn: removes a field of a list through the deleteFields of Lists.UpdateList. */
public class DeleteListColumnOperation extends ListSchemaOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        // Escaped because the name goes into an XML attribute; only the deleteFields argument is
        // given.
        updateList(list, null, null, null, new String[] {"<Field Name=\"" + PlatformUtil.escapeXml(required("ColumnName")) + "\"/>"});
        success();
    }
}
