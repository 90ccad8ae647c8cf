/*
 * Builds the HTML for a mobile form page as strings: a page head that loads the stylesheet and
 * scripts, one labelled field per input, and a closing tail. Every name, id, value, default and
 * description passes through escape before it is written, and a null text there becomes empty.
 */
package SeldaLor;

import java.util.Vector;

/** The mobile (jQuery Mobile) form page: page frame and one form field per input. */
public class HtmlUtil {
    /**
     * There are only static methods, and the constructor is protected so that subclasses can still
     * extend the class.
     */
    protected HtmlUtil() {
    }

    /**
     * The title is escaped, and the returned text leaves body open for the fields that follow.
     */
    public static String pageStart(String title) {
        return "<!DOCTYPE html>\n<html>\n<head>\n"
            + "  <meta charset=\"utf-8\">\n"
            + "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "  <title>" + escape(title) + "</title>\n"
            + "  <link rel=\"stylesheet\" href=\"https://code.jquery.com/mobile/1.4.5/jquery.mobile-1.4.5.min.css\">\n"
            + "  <script src=\"https://code.jquery.com/jquery-1.11.1.min.js\"></script>\n"
            + "  <script src=\"https://code.jquery.com/mobile/1.4.5/jquery.mobile-1.4.5.min.js\"></script>\n"
            + "</head>\n<body>\n";
    }

    public static String pageEnd() {
        return "</div>\n</body>\n</html>\n";
    }

    /**
     * One labelled field: a select when values are given, a textarea for the "textarea" or
     * "multiline" style, a password box for "password", else a text box; the description is
     * the placeholder.
     */
    public static String renderField(String name, String id, String style, String defaultValue, String description, Vector values) {
        // A null default becomes "", and the style is trimmed and lower-cased, so " Password " is
        // matched as "password".
        String def = defaultValue == null ? "" : defaultValue;
        String s = style == null ? "" : style.trim().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append("    <div data-role=\"fieldcontain\">\n");
        sb.append("      <label for=\"").append(escape(id)).append("\">").append(escape(name)).append("</label>\n");
        String common = " name=\"" + escape(name) + "\" id=\"" + escape(id) + "\"";
        // A non-empty value list always gives a select, whatever the style says.
        if (values != null && values.size() > 0) {
            sb.append("      <select").append(common).append(">\n");
            for (int i = 0; i < values.size(); i++) {
                String v = String.valueOf(values.elementAt(i));
                // An option is marked selected only when its String.valueOf text equals the
                // default exactly, case included.
                sb.append("        <option value=\"").append(escape(v)).append("\"")
                  .append(v.equals(def) ? " selected=\"selected\"" : "").append(">")
                  .append(escape(v)).append("</option>\n");
            }
            sb.append("      </select>\n");
        } else if (s.equals("textarea") || s.equals("multiline")) {
            sb.append("      <textarea").append(common).append(" placeholder=\"").append(escape(description)).append("\">")
              .append(escape(def)).append("</textarea>\n");
        } else {
            // Any other style, an empty one included, gives a text box.
            sb.append("      <input type=\"").append(s.equals("password") ? "password" : "text").append("\"").append(common)
              .append(" value=\"").append(escape(def)).append("\" placeholder=\"").append(escape(description)).append("\" />\n");
        }
        sb.append("    </div>\n");
        return sb.toString();
    }

    private static String escape(String text) {
        // null is turned into "" here, so callers may pass null names, ids or descriptions.
        return text == null ? "" : EncodeFormatters.encodeMarkup(text, false);
    }
}
