/*
 * Creates a list with Lists.AddList, then, when a Columns input is given, parses it into Field
 * elements and adds them all in one UpdateList call before reporting success.
 */
package SeldaLor;

import org.w3c.dom.Element;

/**
 * spsAddList: Lists.AddList with the template given by name (GenericList by default) and the
 * description; Columns, a list of Field elements (&lt;Field Name=".." Type=".."/&gt;...), are then
 * added with UpdateList.
 */
public class AddListOperation extends ListSchemaOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("list", "Name");
        String template = PlatformUtil.orDefault(input("Template"), "GenericList");
        // A template made only of digits, such as 100, is sent as the ID itself; a name is looked
        // up, and an unknown name gives null and so the error below.
        String id = template.matches("\\d+") ? template : SharePointSettings.getListTemplateId(template);
        if (id == null) {
            throw ErrorBuilder.create("SharePointException", "The template {0} is not known.", new Object[] {template});
        }
        call("Lists", "AddList", "listName", list, "description", PlatformUtil.orDefault(input("Description"), ""), "templateID", id);
        String columns = input("Columns");
        if (columns != null) {
            Element parsed;
            try {
                // Any Fields tags the caller wrote are stripped, and the input is wrapped in a
                // single Fields root, so several sibling Field elements parse as one document.
                parsed = SoapClient.parse("<Fields>" + columns.replaceAll("</?Fields>", "") + "</Fields>");
            } catch (Exception e) {
                throw new InfoException("SharePointException", "The Columns input is not a list of Field elements: " + ErrorFactory.describe(e), e);
            }
            java.util.List<String> fields = new java.util.ArrayList<>();
            for (Element f : SoapClient.children(parsed, "Field")) {
                fields.add(xml(f));
            }
            // The list already exists by now, so a Columns input without Field elements only skips
            // UpdateList.
            if (!fields.isEmpty()) {
                updateList(list, null, fields.toArray(new String[0]), null, null);
            }
        }
        success();
    }

    /**
     * Rewrites a Field element as a self-closing tag with every attribute value XML-escaped; child
     * elements and text are dropped.
     */
    private static String xml(Element f) {
        StringBuilder sb = new StringBuilder("<Field");
        for (int i = 0; i < f.getAttributes().getLength(); i++) {
            sb.append(' ').append(f.getAttributes().item(i).getNodeName()).append("=\"")
                .append(PlatformUtil.escapeXml(f.getAttributes().item(i).getNodeValue())).append('"');
        }
        return sb.append("/>").toString();
    }
}
