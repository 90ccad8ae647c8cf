package SeldaLor;

import org.w3c.dom.Element;

/**
 * The base of the view operations that change a view (Views.AddView, UpdateView, DeleteView):
 * the view's fields (Fields, comma-separated), CAML query (Query) and row limit (RowLimit) come
 * from the inputs, and the view as the site then has it is written as the row.
 */
public abstract class ViewChangeOperation extends SoapOperation {
    /**
     * One FieldRef per comma item, e.g. "Title,Author" gives two; null when there is no Fields
     * input, so no ViewFields element is sent.
     */
    protected String viewFields() {
        String fields = input("Fields");
        if (fields == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<ViewFields>");
        for (String f : PlatformUtil.split(fields, true, ",")) {
            // Empty items from doubled or trailing commas give no FieldRef.
            if (!f.isEmpty()) {
                // Names are escaped because they go inside an attribute value.
                sb.append("<FieldRef Name=\"").append(PlatformUtil.escapeXml(f)).append("\"/>");
            }
        }
        return sb.append("</ViewFields>").toString();
    }

    protected String query() {
        String q = input("Query");
        // A value that already starts with <Query (after trimming) is kept as is; otherwise it is
        // wrapped, e.g. "<Where/>" becomes "<Query><Where/></Query>".
        return q == null ? null : q.trim().startsWith("<Query") ? q : "<Query>" + q + "</Query>";
    }

    /** A parameter holding XML as it is; null gives no element. */
    protected static String xml(String name, String value) {
        // The value is not escaped, so it must already be XML.
        return value == null ? "" : "<" + name + ">" + value + "</" + name + ">";
    }

    /** Reads the view back (Views.GetView) and writes it as the row, as spsListViews would. */
    protected void viewRow(String list, Element view) throws InfoException {
        SharePointView v = new SharePointView();
        SharePointSettings.configureConnection(context, v);
        v.setListName(list);
        // The view's Name attribute serves as the view id.
        v.setViewId(view.getAttribute("Name"));
        v.loadView();
        context.setValue("viewid", v.getViewId());
        context.setValue("name", v.getName());
        context.setValue("list", list);
        context.setValue("fields", v.getFields());
        // Written as the text "true" or "false".
        context.setValue("isdefault", "" + v.isDefault());
        context.setValue("query", v.getQuery());
        context.setValue("type", v.getType());
        context.addRow();
    }
}
