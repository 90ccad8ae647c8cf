package SeldaLor;

/**
 * The base of the operations that change lists and their columns with Lists.UpdateList; a change
 * the site refuses is thrown with its error text and code.
 */
public abstract class ListSchemaOperation extends SoapOperation {
    /** Sends UpdateList with the parts given (null parts are left out): each field is one method of its part. */
    protected void updateList(String list, String properties, String[] newFields, String[] updateFields, String[] deleteFields) throws InfoException {
        // listName always comes first, then listProperties and the three field parts in this
        // order. Each part is left out when it is null.
        StringBuilder body = new StringBuilder(SoapClient.param("listName", list));
        if (properties != null) {
            body.append("<listProperties>").append(properties).append("</listProperties>");
        }
        part(body, "newFields", newFields);
        part(body, "updateFields", updateFields);
        part(body, "deleteFields", deleteFields);
        ListColumnClient.checkResults(client.call("Lists", "UpdateList", body.toString()));
    }

    private static void part(StringBuilder body, String name, String[] fields) {
        if (fields == null) {
            return;
        }
        body.append('<').append(name).append("><Fields>");
        for (int i = 0; i < fields.length; i++) {
            // Method IDs start at 1 again in each part, so two new fields get IDs 1 and 2.
            body.append("<Method ID=\"").append(i + 1).append("\">").append(fields[i]).append("</Method>");
        }
        body.append("</Fields></").append(name).append('>');
    }

    /** An XML attribute when the input has a value. */
    protected String attribute(String name, String inputName) {
        String v = input(inputName);
        // The value is XML-escaped. The leading space lets callers join the results straight into
        // an element.
        return v == null ? "" : " " + name + "=\"" + PlatformUtil.escapeXml(v) + "\"";
    }

    /** A boolean attribute (TRUE or FALSE) when the input has a value. */
    protected String flag(String name, String inputName) {
        String v = input(inputName);
        // Any value that parseBoolean does not read as true gives FALSE.
        return v == null ? "" : " " + name + "=\"" + (PlatformUtil.parseBoolean(v, false) ? "TRUE" : "FALSE") + "\"";
    }
}
