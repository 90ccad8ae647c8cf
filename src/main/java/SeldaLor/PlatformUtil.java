package SeldaLor;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The program's static string, parsing, URL and platform helpers. PlatformUtils, StringUtil,
 * SystemUtil, SystemInfo, ValueUtil, TextUtil and ParseUtil are this class under the names their
 * callers use. Text comparisons are null-safe and ignore case; the message members come from
 * ErrorFactory.
 */
public class PlatformUtil extends ErrorFactory {
    public static final String NEWLINE = System.lineSeparator();

    /** The SSL client certificate store types, in the order of their numeric codes. */
    private static final String[] CERT_TYPES = {"USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE",
        "JKSBLOB", "PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB",
        "SSHPUBLIC_KEY_BLOB", "P7BFILE", "P7BBLOB", "SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB",
        "XMLFILE", "XMLBLOB"};

    protected PlatformUtil() {
    }

    // ---- emptiness and defaults

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isNullOrEmpty(String s) { return isEmpty(s); }

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** The first value that is not null or empty, or null. */
    public static String coalesce(String... values) {
        // Empty strings are skipped like null, so coalesce("", "a") is "a".
        for (String v : values) if (!isEmpty(v)) return v;
        return null;
    }

    public static String orDefault(String s, String def) { return isEmpty(s) ? def : s; }

    public static String valueOr(String s, String def) { return orDefault(s, def); }

    public static String valueOrDefault(String s, String def) { return orDefault(s, def); }

    public static String ifNull(String s, String def) { return s == null ? def : s; }

    public static String defaultIfBlank(String s, String def) { return isBlank(s) ? def : s; }

    // ---- comparisons

    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    public static boolean isEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsNoCase(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean textEquals(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean matches(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean matchesName(String a, String b) { return equalsIgnoreCase(a, b); }

    /**
     * Surrounding whitespace is ignored as well as case; two nulls match.
     */
    public static boolean matchesValue(String a, String b) { return equalsIgnoreCase(trim(a), trim(b)); }

    /**
     * Unlike equalsIgnoreCase, two nulls do not match here.
     */
    public static boolean namesMatch(String a, String b) { return a != null && equalsIgnoreCase(a, b); }

    public static boolean isEqualIgnoringCase(String a, String b, boolean ignoreCase) {
        // Without ignoreCase the comparison is exact, and two nulls still match.
        return ignoreCase ? equalsIgnoreCase(a, b) : a == null ? b == null : a.equals(b);
    }

    /** True when text contains part; with ignoreCase the case of both is ignored. */
    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (text == null || part == null) return false;
        // Locale.ROOT keeps the lower-casing independent of the default locale's case rules.
        return ignoreCase ? text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : text.contains(part);
    }

    /** True when text contains the pattern, ignoring case (the pattern comes first). */
    public static boolean contains(String pattern, String text) { return contains(text, pattern, true); }

    public static boolean containsText(String pattern, String text) { return contains(pattern, text); }

    public static boolean containsIgnoreCase(String pattern, String text) { return contains(pattern, text); }

    /**
     * True when the OS belongs to the family: "Unix" is every OS that is not Windows (Linux, the
     * BSDs, macOS, ...), as the property tables mean it; other patterns are looked for in the name.
     */
    public static boolean matchesOs(String pattern, String osName) {
        // && binds before ?:, so the Unix rule applies only when osName is given. A null osName
        // goes on to contains, which gives false.
        return "Unix".equalsIgnoreCase(pattern) && osName != null ? !contains("Windows", osName) : contains(pattern, osName);
    }

    public static boolean isOsNamed(String pattern, String osName) { return matchesOs(pattern, osName); }

    public static boolean isPlatform(String pattern, String osName) { return matchesOs(pattern, osName); }

    public static boolean osMatches(String pattern, String osName) { return matchesOs(pattern, osName); }

    /** True when one of the values equals the given one, ignoring case. */
    public static boolean contains(String[] values, String value) {
        // A null array gives false; a null value matches a null entry.
        if (values != null) for (String v : values) if (equalsIgnoreCase(v, value)) return true;
        return false;
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        // A suffix longer than s fails here, before regionMatches would get a negative offset.
        if (s == null || suffix == null || suffix.length() > s.length()) return false;
        return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** True when a from offsetA on equals b from offsetB on, ignoring case. */
    public static boolean regionMatches(String a, int offsetA, String b, int offsetB) {
        // An offset past the end of either string gives false rather than an exception.
        if (a == null || b == null || offsetA > a.length() || offsetB > b.length()) return false;
        int len = b.length() - offsetB;
        // The two tails must have equal length, so this is a full tail match and not a prefix
        // test: ("xAbc", 1, "abc", 0) is true and ("xAbcd", 1, "abc", 0) is false.
        return a.length() - offsetA == len && a.regionMatches(true, offsetA, b, offsetB, len);
    }

    // ---- case and names

    public static String trim(String s) { return s == null ? null : s.trim(); }

    public static String toLower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }

    public static String toUpper(String s) { return s == null ? null : s.toUpperCase(Locale.ROOT); }

    /** The key under which a name is stored and looked up: trimmed and lower-cased. */
    public static String normalize(String s) { return toLower(trim(s)); }

    public static String normalizeKey(String s) { return normalize(s); }

    public static String normalizeName(String s) { return normalize(s); }

    public static String toLookupKey(String s) { return normalize(s); }

    /**
     * Trimmed and upper-cased in the root locale, the counterpart of normalize.
     */
    public static String toUpperKey(String s) { return toUpper(trim(s)); }

    public static String normalizeValue(String s) { return trim(s); }

    /** Decodes the _xHHHH_ escapes that encodeChar writes (e.g. "My_x0020_List" is "My List"). */
    public static String toValidName(String s) {
        // Text without "_x" is returned as it is, with no copy made.
        if (s == null || s.indexOf("_x") < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // An escape is exactly "_x", four hex digits and "_", 7 characters in all, so i + 7
            // must fit in the string; anything else is copied as it stands.
            if (s.startsWith("_x", i) && i + 7 <= s.length() && s.charAt(i + 6) == '_'
                    && s.substring(i + 2, i + 6).chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
                // Four hex digits always fit in one char.
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // Skips to the closing "_", and the loop's i++ then steps past it.
                i += 6;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** The name with escapes decoded and each character other than a letter, digit or _ as _. */
    public static String toSimpleName(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(toValidName(s));
        // Runs after decoding, so a decoded space becomes _ as well: "My_x0020_List" gives
        // "My_List".
        for (int i = 0; i < sb.length(); i++) if (!isSafeChar(sb.charAt(i))) sb.setCharAt(i, '_');
        return sb.toString();
    }

    public static String simplifyName(String s) { return toSimpleName(s); }

    public static boolean isSafeChar(char c) { return Character.isLetterOrDigit(c) || c == '_'; }

    /** A character written as _xHHHH_, the form toValidName decodes. */
    public static String encodeChar(int c) { return String.format("_x%04x_", c); }

    /** True when the text is an open quoted name ("[...", "\"..." or "`..."), copied as it is. */
    public static boolean isEscaped(String s) {
        if (isEmpty(s)) return false;
        // open is the position of the opening quote character, used to find the matching closing
        // one.
        int open = "[\"`".indexOf(s.charAt(0));
        // A lone opener counts as open: "[" and "[a" are true, "[a]" is false.
        return open >= 0 && (s.length() == 1 || s.charAt(s.length() - 1) != "]\"`".charAt(open));
    }

    /** A formatter's name as its expressions write it: the class name less its role, lower case. */
    public static String getName(Object formatter) {
        // Either a Class or an instance of the formatter can be passed.
        String name = formatter instanceof Class ? ((Class<?>) formatter).getSimpleName() : formatter.getClass().getSimpleName();
        for (String suffix : new String[] {"Formatter", "Function"}) {
            // Each suffix is cut at most once, in this order, and only when something remains:
            // "DateFormatter" gives "date", while "Formatter" stays "formatter".
            if (name.endsWith(suffix) && name.length() > suffix.length()) name = name.substring(0, name.length() - suffix.length());
        }
        return name.toLowerCase(Locale.ROOT);
    }

    public static String nameOf(Object formatter) { return getName(formatter); }

    public static String getFormatterName(Object formatter) { return getName(formatter); }

    // ---- parsing and formatting

    public static boolean toBoolean(Object value, boolean def) {
        // Trimmed and lower-cased, so " YES " counts as true.
        String s = value == null ? null : value.toString().trim().toLowerCase(Locale.ROOT);
        if (isEmpty(s)) return def;
        if (s.equals("true") || s.equals("yes") || s.equals("1") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("no") || s.equals("0") || s.equals("off")) return false;
        // Text that is not recognised gives def, not false.
        return def;
    }

    public static boolean parseBoolean(Object value, boolean def) { return toBoolean(value, def); }

    public static boolean isTrue(Object value, boolean def) { return toBoolean(value, def); }

    public static long toLong(Object value, long def) {
        try {
            // The text is trimmed before parsing; a value that isn't a number gives def.
            return value == null ? def : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toNumber(Object value, int def) { return toLong(value, def); }

    public static int toInt(Object value, int def) {
        long n = toLong(value, def);
        // Values outside the int range give def instead of a wrapped number: 3000000000 gives def.
        return n == (int) n ? (int) n : def;
    }

    public static int parseInt(Object value, int def) { return toInt(value, def); }

    /** The number in the text; throws NumberFormatException when there is none. */
    public static int toInt(String s) { return Integer.parseInt(s == null ? "" : s.trim()); }

    public static int parseInt(String s) { return toInt(s); }

    /**
     * A signed parse: "FFFFFFFFFFFFFFFF" throws here, while parseHexLong reads it as -1.
     */
    public static long parseHex(String s) { return Long.parseLong(s.trim(), 16); }

    public static long parseHexLong(String s) { return Long.parseUnsignedLong(s.trim(), 16); }

    /** The whole text as a number in the locale's format, or def. */
    public static double toDouble(String s, double def, Locale locale) {
        if (isBlank(s)) return def;
        ParsePosition pos = new ParsePosition(0);
        // Grouping and decimal marks follow the locale, so "1,5" is 1.5 in a locale that uses a
        // decimal comma.
        Number n = NumberFormat.getInstance(locale).parse(s.trim(), pos);
        // The whole trimmed text must be used: "12abc" stops at index 2 and gives def.
        return n == null || pos.getIndex() != s.trim().length() ? def : n.doubleValue();
    }

    public static BigDecimal parseDecimal(String s, BigDecimal def) {
        try {
            // BigDecimal also accepts exponents, so "1E3" parses; text that isn't a number gives
            // def.
            return isBlank(s) ? def : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * toPlainString never uses an exponent, so 1E+3 is written as "1000".
     */
    public static String formatDecimal(BigDecimal d) { return d == null ? "" : d.toPlainString(); }

    public static String formatBoolean(boolean b) { return b ? "true" : "false"; }

    public static String formatInt(int i) { return Integer.toString(i); }

    /** The code of an SSL client certificate store type name (USER when empty), or -1. */
    public static int parseCertType(String s) {
        // Blank text is USER, code 0.
        if (isBlank(s)) return 0;
        // The trimmed name is compared without case, so " pfxfile " is code 2.
        for (int i = 0; i < CERT_TYPES.length; i++) if (CERT_TYPES[i].equalsIgnoreCase(s.trim())) return i;
        return -1;
    }

    // ---- splitting and joining

    /** Splits at each separator, keeping empty parts; null gives an empty array. */
    public static String[] split(String s, String separator) { return splitString(s, false, separator, false); }

    public static String[] split(String s, char separator) { return split(s, String.valueOf(separator)); }

    /** With trim, the parts are trimmed and empty parts dropped. */
    public static String[] split(String s, boolean trim, String separator) { return splitString(s, trim, separator, trim); }

    public static String[] split(String s, boolean trim, char separator) { return split(s, trim, String.valueOf(separator)); }

    public static String[] tokenize(String s, boolean trim, char separator) { return split(s, trim, separator); }

    public static String[] splitWithTrim(String s, boolean trim, String separator) { return split(s, trim, separator); }

    public static String[] splitList(String s, boolean trim) { return split(s, trim, ","); }

    public static String[] splitTrimmed(String s, boolean trim) { return split(s, trim, ","); }

    public static String[] split(String s, String separator, boolean trim, boolean keepEmpty) {
        // keepEmpty is inverted into dropEmpty. Unlike split(s, trim, separator), trim here
        // doesn't drop empty parts by itself.
        return splitString(s, trim, separator, !keepEmpty);
    }

    public static String[] splitString(String s, boolean trim, String separator, boolean dropEmpty) {
        List<String> parts = new ArrayList<>();
        // null gives no parts, but "" gives one empty part unless empty parts are dropped.
        if (s == null) return new String[0];
        int start = 0;
        while (true) {
            // An empty or null separator never splits, so the whole text is one part.
            int end = isEmpty(separator) ? -1 : s.indexOf(separator, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (trim) part = part.trim();
            // With empty parts kept, "a,,b" gives "a", "" and "b", and a trailing separator adds a
            // final "".
            if (!dropEmpty || !part.isEmpty()) parts.add(part);
            if (end < 0) break;
            // The search continues after the whole separator, so multi-character separators work.
            start = end + separator.length();
        }
        return parts.toArray(new String[0]);
    }

    /** Joins the values with the separator; with skipEmpty, null and empty values are left out. */
    public static String join(String separator, String[] values, boolean skipEmpty) {
        // A null array joins to "".
        return join(separator, values == null ? Collections.emptyList() : Arrays.asList(values), skipEmpty);
    }

    /** Joins the values of each inner list, all with the separator. */
    public static String joinValues(Vector<?> lists, String separator, boolean skipEmpty) {
        List<Object> all = new ArrayList<>();
        for (Object list : lists) {
            // Inner collections are flattened one level deep; any other item is joined as a single
            // value.
            if (list instanceof Collection) all.addAll((Collection<?>) list);
            else all.add(list);
        }
        return join(separator, all, skipEmpty);
    }

    private static String join(String separator, Collection<?> values, boolean skipEmpty) {
        List<String> parts = new ArrayList<>();
        for (Object v : values) {
            // null is joined as empty text, so with skipEmpty it is left out like "".
            String text = v == null ? "" : v.toString();
            if (!skipEmpty || !text.isEmpty()) parts.add(text);
        }
        return String.join(separator, parts);
    }

    public static String[] sort(String[] values) {
        // The caller's array keeps its order. The natural String order is case-sensitive, so "B"
        // sorts before "a".
        String[] copy = values.clone();
        Arrays.sort(copy);
        return copy;
    }

    public static List<String> getSortedKeys(Map<String, ?> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Same case-sensitive natural order as sort.
        Collections.sort(keys);
        return keys;
    }

    public static Vector<String> toVector(String[] values) { return new Vector<>(Arrays.asList(values)); }

    /** A value as text; a list or an array gives its items joined with commas. */
    public static String asString(Object value) {
        // Items go through String.valueOf, so a null item appears as "null", while a null value
        // gives null.
        if (value instanceof Collection) return String.join(",", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new));
        if (value instanceof Object[]) return asString(Arrays.asList((Object[]) value));
        return value == null ? null : value.toString();
    }

    // ---- replacing and escaping

    /** Replaces each occurrence of the literal text from by to. */
    public static String replace(String s, String from, String to) {
        // An empty from returns s unchanged, where String.replace would insert to at every
        // position. A null to removes each match.
        return s == null || isEmpty(from) ? s : s.replace(from, to == null ? "" : to);
    }

    public static String replaceAll(String s, String from, String to) { return replace(s, from, to); }

    public static String escapeXml(String s) {
        // null gives "" instead of null.
        return s == null ? "" : EncodeFormatters.encodeMarkup(s, true);
    }

    /** Decodes the named entities escapeXml writes and numeric ones (&#65; &#x41;). */
    public static String unescapeHtml(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        String[][] named = {{"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"nbsp", "\u00a0"}};
        for (int i = 0; i < s.length(); i++) {
            // Only an & followed later by a ; can start an entity, and end > i + 1 rejects "&;".
            int end = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
            String decoded = null;
            if (end > i + 1) {
                String e = s.substring(i + 1, end);
                for (String[] n : named) if (n[0].equals(e)) decoded = n[1];
                try {
                    if (e.startsWith("#x") || e.startsWith("#X")) decoded = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    else if (e.startsWith("#")) decoded = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } catch (IllegalArgumentException ex) {
                    decoded = null;
                }
            }
            if (decoded != null) {
                sb.append(decoded);
                // Jumps to the ;, and the loop's i++ moves past it; an unknown name such as
                // "&foo;" is copied character by character.
                i = end;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** The text as a JSON string literal with quotes; null gives null. */
    public static String quoteJson(String s) {
        // null gives the JSON literal null, unquoted.
        return s == null ? "null" : '"' + EncodeFormatters.escapeScript(s, false) + '"';
    }

    /** The value as a quoted JSON string, or as it is (a number, true, false or null). */
    public static String toJsonLiteral(String value, boolean asString) { return asString ? quoteJson(value) : value; }

    /** One CSV field on one line: line breaks become spaces, quoted when it holds , " or space edges. */
    public static String csvEscape(String s) {
        if (s == null) return "";
        // CRLF is replaced first so it becomes one space, not two.
        String line = s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        // Leading or trailing whitespace also forces quotes: " a" and "a " are quoted.
        boolean quote = line.indexOf(',') >= 0 || line.indexOf('"') >= 0 || !line.equals(line.trim());
        // Inner quotes are doubled: a"b gives "a""b".
        return quote ? "\"" + line.replace("\"", "\"\"") + "\"" : line;
    }

    /** Multi-line text for a log entry: each further line starts with a tab, no trailing break. */
    public static String formatForLog(String s) {
        if (s == null) return "";
        // All line endings become \n first, so CRLF, CR and LF are treated the same way.
        String text = s.replace("\r\n", "\n").replace('\r', '\n');
        while (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
        // "a\nb" gives "a\r\n\tb", whatever the platform's line separator is.
        return text.replace("\n", "\r\n\t");
    }

    /** A connection string with the values of password, secret and token keys as ****. */
    public static String maskConnectionString(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty parts, so every ; of the input is kept in the output.
        for (String part : s.split(";", -1)) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? "" : part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            // The key is lower-cased, so "Password", "ClientSecret" and "AccessToken" all match;
            // pwd must match exactly.
            boolean secret = key.contains("password") || key.equals("pwd") || key.contains("secret") || key.contains("token");
            if (sb.length() > 0) sb.append(';');
            // A part without = has the key "", which never matches, so eq + 1 is at least 1 for a
            // secret part and keeps "Password=" before the mask.
            sb.append(secret ? part.substring(0, eq + 1) + "****" : part);
        }
        return sb.toString();
    }

    // ---- URLs

    /** Form encoding in UTF-8 (spaces as +). */
    public static String urlEncode(String s) {
        // null gives "".
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Percent encoding in UTF-8 with spaces as %20, for URL paths and literals. */
    public static String encode(String s) { return urlEncode(s).replace("+", "%20"); }

    public static String encodePathSegment(String s) { return encode(s); }

    public static String toUrlSegment(String s) { return encode(s); }

    /** Decodes %XX escapes (a + stays a +); text that is not well encoded is returned as it is. */
    public static String decode(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        try {
            // + is turned into %2B first so that URLDecoder keeps it as +, not a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // A bad % escape returns the input undecoded rather than failing.
            return s;
        }
    }

    /** The URL trimmed and decoded; with removeTrailingSlash, without a slash at the end. */
    public static String normalizeUrl(String url, boolean removeTrailingSlash) {
        // Trimmed before decoding, so spaces written as %20 at the ends are kept.
        String u = decode(trim(url));
        while (removeTrailingSlash && u != null && u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    public static String normalizeUrl(String url) { return normalizeUrl(url, false); }

    /** The scheme and host (with port) of a URL, e.g. "https://host:8080"; without the scheme "host:8080". */
    public static String getServerUrl(String url, boolean withScheme) {
        if (url == null) return null;
        int s = url.indexOf("://");
        int start = s < 0 ? 0 : s + 3;
        int end = url.indexOf('/', start);
        return url.substring(withScheme ? 0 : start, end < 0 ? url.length() : end);
    }

    // ---- bytes, ids, files and the platform

    public static byte[] toBytes(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }

    public static byte[] toUtf8(String s) { return toBytes(s); }

    public static String bytesToString(byte[] b, int offset, int length) { return new String(b, offset, length, StandardCharsets.UTF_8); }

    public static String bytesToString(byte[] b) { return bytesToString(b, 0, b.length); }

    public static String newGuid() { return UUID.randomUUID().toString(); }

    public static String newId() { return newGuid(); }

    /**
     * Directories, missing paths, null and "" all give false.
     */
    public static boolean fileExists(String path) { return !isEmpty(path) && Files.isRegularFile(Paths.get(path)); }

    /** The extension of a file name with its dot (".pfx"), or "" when it has none. */
    public static String getExtension(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        // The dot must come after the last / or \, so "dir.v/file" has no extension, while
        // ".bashrc" gives ".bashrc".
        return dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(dot) : "";
    }

    public static String getProperty(String name, String def) { return System.getProperty(name, def); }

    /**
     * Gives "" when the property is not set.
     */
    public static String getOsName() { return System.getProperty("os.name", ""); }

    public static String getOperatingSystem() { return getOsName(); }

    public static String osName() { return getOsName(); }

    /** True when the JVM is told to send requests through the platform's own HTTP client. */
    public static boolean usePlatformClient() { return Boolean.getBoolean("UsePlatformHTTPClient"); }

    public static boolean isPlatformHttp() { return usePlatformClient(); }

    public static boolean isPlatformHttpClient() { return usePlatformClient(); }

    // ---- messages (the rest are ErrorFactory's)

    public static String getErrorMessage(Throwable e) { return describe(e); }

    public static String getExceptionMessage(Throwable e) { return describe(e); }

    public static String messageOf(Throwable e) { return describe(e); }

    public static String format(Throwable e) { return describe(e); }

    /** ErrorFactory.format with the arguments as one String array. */
    public static String format(String pattern, String[] args) { return ErrorFactory.format(pattern, (Object[]) args); }

    /** The parsed attribute reference ("[prefix:]name[#[n]]", "*"), or null for an invalid name. */
    public static AttributeDef findAttribute(String name) { return AttributeParser.parse(name); }

    /**
     * Prepares a job's requests for the platform HTTP client: each "Name=Value" setting given (and
     * each of the job's "httpsetting" inputs) is kept on the context under "http:Name", where the
     * clients read them.
     */
    public static void configureHttp(Context context, String[] settings) {
        java.util.List<String> all = new ArrayList<>();
        if (settings != null) all.addAll(java.util.Arrays.asList(settings));
        // The job's inputs are added after the given settings, so for a repeated name they are
        // applied last.
        for (int i = 0; i < context.getInputCount("httpsetting"); i++) all.add(context.getInputAt("httpsetting", i));
        for (String s : all) {
            int eq = s == null ? -1 : s.indexOf('=');
            // eq > 0 skips entries without = and entries with an empty name; both the name and the
            // value are trimmed.
            if (eq > 0) context.setAttribute("http:" + s.substring(0, eq).trim(), s.substring(eq + 1).trim());
        }
    }

    public static void configureHttpClient(Context context, String[] settings) { configureHttp(context, settings); }

    public static void configurePlatformClient(Context context, String[] settings) { configureHttp(context, settings); }

    // ---- log files

    /**
     * Appends one line, "yyyy-MM-ddTHH:mm:ss message", to the log file, creating it and its folder
     * when missing; with no file the line goes to standard output.
     */
    public static void writeLog(String message, String path) throws InfoException {
        // Local time with no zone and no fraction of a second; the message goes through
        // formatForLog, so a multi-line message stays one entry.
        String line = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + " " + formatForLog(message) + System.lineSeparator();
        if (isNullOrEmpty(path)) {
            System.out.print(line);
            return;
        }
        try {
            java.nio.file.Path file = Paths.get(path).toAbsolutePath();
            // Missing folders are created first, and the append then creates the file if it is not
            // there.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // CREATE with APPEND adds to an existing file and never truncates it.
            Files.write(file, line.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            throw new InfoException("Log", "The log file '" + path + "' can't be written: " + e.getMessage(), e);
        }
    }

    /** The text, or the default's text when the text is empty (a column's value, say). */
    public static String orDefault(String s, Object def) { return isEmpty(s) ? (def == null ? null : def.toString()) : s; }

    // ---- requests answered with an operation's info (OperationInfo)

    private static volatile String baseUrl = "";

    /** The URL the program's services are reached at (set by the server that runs them; "" when none). */
    public static String getBaseUrl() { return baseUrl; }

    /**
     * null is stored as "" so that getBaseUrl never returns null.
     */
    public static void setBaseUrl(String url) { baseUrl = url == null ? "" : url; }

    public static boolean isOptionSet(String option, RequestSession session) { return session != null && session.isOptionSet(option); }

    public static void setOption(String option, RequestSession session) { if (session != null) session.setOption(option); }

    /**
     * Reads the key of an OData entity path, "(12)" or "(ID=12,Name='a b')" (possibly after a set
     * name), into the item: a single unnamed key as _defaultVALUE, named keys by name. False when
     * the path has no key.
     */
    public static boolean matchPath(String path, ParamSet keys) {
        if (isEmpty(path)) return false;
        // The key is the last parenthesised part, so a set name in front of it is ignored.
        int open = path.lastIndexOf('(');
        // The trimmed path must end with ")", so "(12)x" has no key.
        if (open < 0 || !path.trim().endsWith(")")) return false;
        String inner = path.substring(open + 1, path.trim().lastIndexOf(')'));
        // "()" counts as no key.
        if (inner.trim().isEmpty()) return false;
        // Splits only at commas outside quotes: the lookahead needs an even number of ' after the
        // comma. "ID=12,Name='a,b'" gives two parts.
        for (String part : inner.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
            int eq = part.indexOf('=');
            // A part without = is the single unnamed key.
            String name = eq < 0 ? "_defaultVALUE" : part.substring(0, eq).trim();
            String value = (eq < 0 ? part : part.substring(eq + 1)).trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                // Surrounding quotes are removed and '' inside becomes ': 'it''s' gives it's.
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            keys.set(name, value);
        }
        return true;
    }

    /**
     * Copies the values of posted data into the item: the properties of a JSON object (the items
     * of an array as several values), or the m:properties of an Atom/OData entry.
     */
    public static void copyPostData(RequestContext request, ParamSet target, String postData, boolean isJson) throws InfoException {
        try {
            if (isJson) {
                com.fasterxml.jackson.databind.JsonNode root = new com.fasterxml.jackson.databind.ObjectMapper().readTree(postData);
                // A top-level "d" object is unwrapped first.
                if (root.has("d") && root.get("d").isObject()) root = root.get("d");
                java.util.Iterator<java.util.Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> it = root.fields();
                while (it.hasNext()) {
                    java.util.Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> e = it.next();
                    if (e.getValue().isArray()) {
                        // An array adds one value per item; nested objects and arrays go in as
                        // their JSON text.
                        for (com.fasterxml.jackson.databind.JsonNode v : e.getValue()) target.addValue(e.getKey(), v.isValueNode() ? v.asText() : v.toString());
                    } else if (!e.getValue().isNull()) {
                        target.addValue(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString());
                    }
                }
                return;
            }
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // A document that contains a DOCTYPE fails to parse.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(postData)));
            org.w3c.dom.NodeList props = doc.getElementsByTagNameNS("*", "properties");
            // The first properties element in any namespace is used; without one, the children of
            // the root element are read.
            org.w3c.dom.Node holder = props.getLength() > 0 ? props.item(0) : doc.getDocumentElement();
            for (org.w3c.dom.Node n = holder.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof org.w3c.dom.Element) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    boolean isNull = "true".equalsIgnoreCase(e.getAttributeNS("*", "null")) || "true".equalsIgnoreCase(e.getAttribute("m:null"));
                    // The local name is used, so "d:Name" is stored as "Name"; elements marked
                    // null="true" are left out.
                    if (!isNull) target.addValue(e.getLocalName() == null ? e.getNodeName() : e.getLocalName(), e.getTextContent());
                }
            }
        } catch (Exception e) {
            // Every failure, JSON or XML, comes out as one InfoException that keeps the cause.
            throw new InfoException("postdata", "The posted data can't be read: " + e.getMessage(), e);
        }
    }

    /** Drops the metadata entries of posted data (__metadata, odata.*, @odata.*) and the "d:" prefix of names. */
    public static void normalizePostData(ParamSet params) {
        for (String n : params.names()) {
            if (n.equals("__metadata") || n.startsWith("odata.") || n.startsWith("@odata.") || n.contains("@odata.")) {
                params.remove(n);
            } else if (n.startsWith("d:")) {
                // The values are read before the remove and then stored under the name without
                // "d:".
                java.util.Vector values = params.getValues(n, true);
                params.remove(n);
                params.setList(n.substring(2), values);
            }
        }
    }

    /** The HTTP settings of the context, for the platform client (configureHttp under the name the Webs job calls). */
    public static void configure(Context context, String[] settings) { configureHttp(context, settings); }

    // ---- added for the OData and HTTP jobs

    /** The list of places a Key names. */
    public static String[] resolveKey(Key key) { return key.getPaths(); }

    /** Copies every input (all values of each name) into the settings record; with replace false, names it has already keep their values. */
    public static void copyInputs(ParamSet inputs, AuthSettings target, boolean replace) {
        if (inputs == null) {
            return;
        }
        ParamSet t = target.getParams();
        for (String n : inputs.names()) {
            // With replace false, only names the target doesn't have yet are copied.
            if (replace || !t.contains(n)) {
                // The whole list of values for a name is copied, not just the first value.
                t.setList(n, inputs.getValues(n, false));
            }
        }
    }

    /** Copies the settings into the params; with replace false, names the params have already keep their values. */
    public static void applySettings(AuthSettings settings, RequestParams params, boolean replace) {
        if (settings == null || params == null) {
            return;
        }
        ParamSet s = settings.getParams();
        ParamSet t = params.getParams();
        for (String n : s.names()) {
            // Same rule as copyInputs: with replace false, names the params already have are
            // skipped.
            if (replace || !t.contains(n)) {
                t.setList(n, s.getValues(n, false));
            }
        }
    }

    /** The message of an error, as describe gives it. */
    public static String getMessage(Throwable e) { return describe(e); }

    /** The prefixes of the names a script host keeps as they are given. */
    private static final String[] RESERVED_PREFIXES = {"rsb", "rss", "data", "stream", "other", "xs"};

    /**
     * The reserved name the input name stands for: a response option ("@json") or a name in one
     * of the host's namespaces ("data:httpmethod"), with the prefix in lower case; null for an
     * ordinary name.
     */
    public static String getReservedName(String name) {
        String n = trim(name);
        if (isEmpty(n)) {
            return null;
        }
        if (n.startsWith("@")) {
            // A lone "@" is not a reserved name.
            return n.length() > 1 ? n : null;
        }
        int colon = n.indexOf(':');
        // The colon needs text on both sides, so ":x" and "data:" are ordinary names.
        if (colon > 0 && colon < n.length() - 1) {
            String prefix = n.substring(0, colon).toLowerCase(Locale.ROOT);
            for (String p : RESERVED_PREFIXES) {
                if (p.equals(prefix)) {
                    // Only the prefix is lower-cased: "Data:HttpMethod" gives "data:HttpMethod".
                    return prefix + n.substring(colon);
                }
            }
        }
        return null;
    }
}
