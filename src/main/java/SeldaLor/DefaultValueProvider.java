package SeldaLor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The default rendering of a whole item: its attributes as "name=value" pairs, URL-encoded and
 * joined by "&" (or by the first parameter); an attribute with several values gives one pair each.
 */
public class DefaultValueProvider implements ValueProvider {
    public String convert(FeedItem item, String[] params) {
        // A null parameter list or a null first parameter gives "&".
        String separator = params != null && params.length > 0 && params[0] != null ? params[0] : "&";
        StringBuilder sb = new StringBuilder();
        for (String name : item.getNames()) {
            Vector values = item.getValues(name);
            // An attribute with no values adds no pair.
            for (int i = 0; i < values.size(); i++) {
                // The separator goes only between pairs, never first.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                Object v = values.elementAt(i);
                // Form encoding: name "a b" with value "x&y" gives "a+b=x%26y"; a null value gives
                // "name=".
                sb.append(encode(name)).append('=').append(encode(v == null ? "" : v.toString()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
