package SeldaLor;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

/** PlatformUtil under the name the service pages use, with their list, date and filter helpers. */
public class StringUtil extends PlatformUtil {
    /** The comma list trimmed, without empty entries. */
    public static String[] splitList(String s) { return split(s, true, ","); }

    /** The list trimmed, without empty entries, as a Vector. */
    public static Vector<String> splitList(String s, String separator) {
        // The Vector copies the split array, so the result can grow.
        return new Vector<>(Arrays.asList(split(s, true, separator)));
    }

    /** The current time in UTC as ISO 8601, e.g. "2024-05-01T10:15:30Z". */
    public static String currentDate() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    /** A new id for a request to the resource. */
    public static String createRequestId(String resource) { return isEmpty(resource) ? newId() : resource + "-" + newId(); }

    /** True when the name matches the filter, where * is any text and ? one character, ignoring case; no filter matches all. */
    public static boolean matchesFilter(String name, String filter) {
        // An empty filter or a lone * matches every name, null included.
        if (isEmpty(filter) || "*".equals(filter)) return true;
        if (name == null) return false;
        StringBuilder re = new StringBuilder();
        for (char c : filter.toCharArray()) {
            // Other characters are quoted, so regex characters in the filter match literally:
            // "a.b*" is a, a literal dot, b, then any text.
            re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // matches() needs the whole name to match, and DOTALL lets * span line breaks.
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
    }
}
