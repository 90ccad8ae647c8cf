/*
 * Turns a script's attribute text into an AttributeDef, or null when it is malformed: it trims the
 * text, rejects separator and quote characters, splits off the '#' index and suffix, then splits
 * the prefix at the first colon.
 */
package SeldaLor;

/** Parses attribute references (see AttributeDef). */
public class AttributeParser {
    private static final String INVALID = " \t\r\n[]|()'\",=<>{}";

    /** The parsed reference, or null when the text is not a valid attribute name. */
    public static AttributeDef parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (INVALID.indexOf(s.charAt(i)) >= 0) {
                return null;
            }
        }
        AttributeDef def = new AttributeDef();
        int hash = s.indexOf('#');
        String base = hash < 0 ? s : s.substring(0, hash);
        if (hash >= 0) {
            def.indexed = true;
            int i = hash + 1;
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
            }
            // Only digits right after '#' form the index, and '#0' is refused: "v#2x" gives index
            // 2 and suffix "x", while "v#x" keeps index -1 with suffix "x".
            if (i > hash + 1) {
                def.index = Integer.parseInt(s.substring(hash + 1, i));
                if (def.index < 1) {
                    return null;
                }
            }
            if (i < s.length()) {
                def.suffix = s.substring(i);
            }
        }
        int colon = base.indexOf(':');
        if (colon >= 0) {
            def.prefix = base.substring(0, colon);
            def.name = base.substring(colon + 1);
            // An empty prefix, or a second colon as in "a:b:c", makes the text invalid.
            if (def.prefix.isEmpty() || def.name.indexOf(':') >= 0) {
                return null;
            }
        } else {
            def.name = base;
        }
        if (def.name.isEmpty()) {
            return null;
        }
        def.wholeItem = def.name.equals("*");
        // "*#" and "*#2" are refused because a whole item takes no index.
        if (def.wholeItem && def.indexed) {
            return null;
        }
        // The prefix is kept here, so "p:v#2" gives name "v" and alternateName "p:v".
        def.alternateName = base;
        def.isCollection = def.indexed && def.index == -1;
        def.isSpecial = def.wholeItem || (def.indexed && def.index != -1);
        return def;
    }
}
