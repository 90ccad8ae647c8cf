package SeldaLor;

/**
 * spsAddListColumn: a new field of a list through the newFields of Lists.UpdateList: ColumnName,
 * DisplayName, ColumnType (mapped by SharePointSettings.mapFieldType, Text by default), MaxLength,
 * PrimaryKey, ReadOnly, Required and DefaultValue.
 */
public class AddListColumnOperation extends ListSchemaOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list");
        String name = required("ColumnName");
        String type = SharePointSettings.mapFieldType(PlatformUtil.orDefault(input("ColumnType"), "Text"));
        String def = input("DefaultValue");
        // Every value from the inputs is XML-escaped before it goes into the markup.
        String field = "<Field Type=\"" + PlatformUtil.escapeXml(type) + "\" Name=\"" + PlatformUtil.escapeXml(name) + "\" DisplayName=\""
            + PlatformUtil.escapeXml(PlatformUtil.orDefault(input("DisplayName"), name)) + "\"" + attribute("MaxLength", "MaxLength")
            + flag("PrimaryKey", "PrimaryKey") + flag("ReadOnly", "ReadOnly") + flag("Required", "Required") + ">"
            + (def == null ? "" : "<Default>" + PlatformUtil.escapeXml(def) + "</Default>") + "</Field>";
        // Only newFields is filled; the other UpdateList arguments stay null.
        updateList(list, null, new String[] {field}, null, null);
        success();
    }
}
