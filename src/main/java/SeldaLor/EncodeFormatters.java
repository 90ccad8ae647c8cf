/*
 * Gathers the string escaping, encoding and decoding behind a set of formatter functions: each
 * formatter class below passes text(value) of its attribute to one static helper of
 * EncodeFormatters or to a standard library codec and returns the result. The helpers keep no
 * state beyond the fixed entity table built once at class load, so they can be called in any
 * order. The optional first param of the URL and base64 formatters names a character set, which
 * charset() resolves or rejects with an InfoException carrying the formatter's name.
 */
package SeldaLor;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The escaping, encoding and decoding formatters. A missing attribute counts as an empty string. */
final class EncodeFormatters {
    /**
     * Maps an entity name to its character; decodeHtml replaces only the names listed here and
     * leaves every other named reference as written.
     */
    private static final Map<String, String> ENTITIES = new HashMap<>();
    /**
     * Group 1 is the text between '&' and ';': decimal "#65", hex "#x41" or "#X41", or a name that
     * starts with a letter.
     */
    private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    static {
        // Names and replacements alternate, so the loop below steps by two.
        String[] pairs = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
            "copy", "\u00a9", "reg", "\u00ae", "euro", "\u20ac", "trade", "\u2122", "hellip", "\u2026",
            "mdash", "\u2014", "ndash", "\u2013", "laquo", "\u00ab", "raquo", "\u00bb"};
        for (int i = 0; i < pairs.length; i += 2) {
            ENTITIES.put(pairs[i], pairs[i + 1]);
        }
    }

    private EncodeFormatters() {
    }

    /** Escapes the markup characters; non-ASCII is kept. */
    static String encodeMarkup(String s, boolean apos) {
        // Each character is checked once, so an existing "&amp;" is escaped again to "&amp;amp;";
        // with apos false, "a<'b" becomes "a&lt;&#39;b".
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append(apos ? "&apos;" : "&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Decodes named and numeric character references; unknown ones stay as they are. */
    static String decodeHtml(String s) {
        Matcher m = REFERENCE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String ref = m.group(1);
            String rep = null;
            try {
                // The hex test must come before the plain '#' test, since both forms start with
                // '#'.
                if (ref.startsWith("#x") || ref.startsWith("#X")) {
                    rep = new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                } else if (ref.startsWith("#")) {
                    rep = new String(Character.toChars(Integer.parseInt(ref.substring(1))));
                } else {
                    rep = ENTITIES.get(ref);
                }
            } catch (IllegalArgumentException e) {
                rep = null;
            }
            // quoteReplacement stops a '$' or '\' in the replacement from being read as a group
            // reference; for example "&#x41;&foo;" becomes "A&foo;".
            m.appendReplacement(sb, Matcher.quoteReplacement(rep == null ? m.group() : rep));
        }
        // Copies the text after the last reference; without it the tail of the input would be
        // lost.
        m.appendTail(sb);
        return sb.toString();
    }

    /** JavaScript/JSON string escaping; js also escapes the single quote and '/'. */
    static String escapeScript(String s, boolean js) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                // The js flag alone decides the quote and slash escapes: JSON output keeps both as
                // they are.
                case '\'': sb.append(js ? "\\'" : "'"); break;
                case '/': sb.append(js ? "\\/" : "/"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Escapes the field separator, backslash and line breaks with backslashes. */
    static String escapeDelimited(String s, char separator) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // The line break and tab checks come before the separator test, so with a tab
            // separator a tab becomes "\t" rather than a backslash and a tab.
            if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\\' || c == separator) {
                // The backslash is escaped too so every escape stays unambiguous: with '|',
                // "a|b\c" becomes "a\|b\\c".
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static Charset charset(BaseFunction f, String name) throws InfoException {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            throw new InfoException(f.name(), "Unknown character set " + name + ".");
        }
    }
}

class JsEscapeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Escapes the attribute value for a JavaScript string literal.", "The escaped value.");
    }

    public String format(String value, String[] params) {
        return EncodeFormatters.escapeScript(text(value), true);
    }
}

class JsonEscapeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Escapes the attribute value for a JSON string.", "The escaped value.");
    }

    public String format(String value, String[] params) {
        return EncodeFormatters.escapeScript(text(value), false);
    }
}

class PsvEscapeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Escapes the attribute value for a pipe-separated field.", "The escaped value.");
    }

    public String format(String value, String[] params) {
        return EncodeFormatters.escapeDelimited(text(value), '|');
    }
}

class TsvEscapeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Escapes the attribute value for a tab-separated field.", "The escaped value.");
    }

    public String format(String value, String[] params) {
        return EncodeFormatters.escapeDelimited(text(value), '\t');
    }
}

class SqlEscapeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Escapes the attribute value for a SQL string literal by doubling single quotes.", "The escaped value.");
    }

    public String format(String value, String[] params) {
        // Only single quotes are doubled, so "O'Brien" becomes "O''Brien" and backslashes pass
        // through unchanged.
        return text(value).replace("'", "''");
    }
}

class HtmlEncodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Encodes the HTML markup characters of the attribute value.", "The encoded value.");
    }

    public String format(String value, String[] params) {
        // Passing false writes the single quote as "&#39;".
        return EncodeFormatters.encodeMarkup(text(value), false);
    }
}

class HtmlDecodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Decodes the HTML character references of the attribute value.", "The decoded value.");
    }

    public String format(String value, String[] params) {
        return EncodeFormatters.decodeHtml(text(value));
    }
}

class XmlEncodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Encodes the XML markup characters of the attribute value.", "The encoded value.");
    }

    public String format(String value, String[] params) {
        // Passing true writes the single quote as "&apos;".
        return EncodeFormatters.encodeMarkup(text(value), true);
    }
}

/**
 * XML decoding reuses the HTML decoder, so the HTML-only names in the entity table such as nbsp
 * are decoded here too.
 */
class XmlDecodeFormatter extends HtmlDecodeFormatter {
}

class UrlEncodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("[charset]", "URL-encodes the attribute value (spaces become %20).", "The encoded value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The first param names the character set and defaults to UTF-8; an unknown name fails
        // before any encoding.
        Charset cs = EncodeFormatters.charset(this, param(params, 0, "UTF-8"));
        // URLEncoder writes a space as '+', keeps '*' and encodes '~' as %7E; a literal '+' in the
        // input is already %2B, so "a b*~" ends as "a%20b%2A~".
        return URLEncoder.encode(text(value), cs).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}

class UrlDecodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("[charset]", "Decodes a URL-encoded attribute value.", "The decoded value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        Charset cs = EncodeFormatters.charset(this, param(params, 0, "UTF-8"));
        try {
            // URLDecoder turns '+' into a space, and a malformed '%' sequence throws
            // IllegalArgumentException, reported below.
            return URLDecoder.decode(text(value), cs);
        } catch (IllegalArgumentException e) {
            throw new InfoException(name(), "Invalid URL encoding: " + e.getMessage());
        }
    }
}

class Base64EncodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("[charset]", "Encodes the attribute value (as bytes of the character set, default UTF-8) in base64.", "The base64 text.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The text becomes bytes in the chosen character set before encoding, so the same value
        // can give different base64 for different charsets.
        return Base64.getEncoder().encodeToString(text(value).getBytes(EncodeFormatters.charset(this, param(params, 0, "UTF-8"))));
    }
}

class Base64DecodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("[charset]", "Decodes base64 text to a string of the character set (default UTF-8).", "The decoded text.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        try {
            // Whitespace is removed first so line-wrapped base64 decodes; any other character
            // outside the alphabet makes the decoder throw.
            byte[] bytes = Base64.getDecoder().decode(text(value).replaceAll("\\s", ""));
            // The InfoException from an unknown charset is not an IllegalArgumentException, so it
            // passes the catch below unchanged.
            return new String(bytes, EncodeFormatters.charset(this, param(params, 0, "UTF-8")));
        } catch (IllegalArgumentException e) {
            throw new InfoException(name(), "Invalid base64 text: " + e.getMessage());
        }
    }
}
