package SeldaLor;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** The string formatters. A missing attribute counts as an empty string. */
final class StringFormatters {
    /**
     * One SecureRandom serves every randomText call; SecureRandom may be shared between threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringFormatters() {
    }

    /**
     * Compiles the pattern and turns a syntax error into an InfoException under the function's
     * name, so the user sees which formatter failed.
     */
    static Pattern regex(BaseFunction f, String pattern) throws InfoException {
        try {
            return Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw new InfoException(f.name(), "Invalid regular expression: " + e.getMessage());
        }
    }

    /** Pads the value to the width: left, right or both sides (the extra one on the right). */
    static String pad(BaseFunction f, String value, String[] params, int side) throws InfoException {
        String v = BaseFunction.text(value);
        int width = f.integer(f.required(params, 0, "width"));
        String fill = BaseFunction.param(params, 1, " ");
        // An empty fill would never lengthen the builder in repeat, so it falls back to a space.
        if (fill.isEmpty()) {
            fill = " ";
        }
        int missing = width - v.length();
        // A value already at or over the width comes back whole, never cut.
        if (missing <= 0) {
            return v;
        }
        // A negative side puts all padding on the right, a positive side all on the left, and 0
        // splits it. For "ab" at width 7, missing is 5, left is 2 and right is 3.
        int left = side < 0 ? 0 : side > 0 ? missing : missing / 2;
        return repeat(fill, left) + v + repeat(fill, missing - left);
    }

    /**
     * Repeats the fill and cuts the last copy to exactly n characters: fill "ab" with n 5 gives
     * "ababa", and n 0 gives "". The fill must not be empty, or the loop never ends.
     */
    private static String repeat(String fill, int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(fill);
        }
        return sb.substring(0, n);
    }

    /** An index parameter that must lie in 0..length. */
    static int index(BaseFunction f, String[] params, int i, String what, int length) throws InfoException {
        int n = f.integer(f.required(params, i, what));
        // The length itself is allowed and points just past the last character, so text can be
        // inserted at the end.
        if (n < 0 || n > length) {
            throw new InfoException(f.name(), "The " + what + " " + n + " is outside the value, whose length is " + length + ".");
        }
        return n;
    }

    /**
     * Each character is drawn independently and evenly from chars. The chars must not be empty,
     * since nextInt(0) throws.
     */
    static String randomText(int length, String chars) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}

class CapitalizeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the attribute value with its first character in upper case.", "The capitalized value.");
    }

    public String format(String value, String[] params) {
        String v = text(value);
        return v.isEmpty() ? v : v.substring(0, 1).toUpperCase() + v.substring(1);
    }
}

class CenterFormatter extends BaseFunction {
    public String getDescription() {
        return info("width[, fill]", "Centers the attribute value in a field of the width, padded with the fill (default a space).", "The centered value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return StringFormatters.pad(this, value, params, 0);
    }
}

class LJustFormatter extends BaseFunction {
    public String getDescription() {
        return info("width[, fill]", "Left-justifies the attribute value in a field of the width, padded on the right.", "The justified value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return StringFormatters.pad(this, value, params, -1);
    }
}

/**
 * Same as LJustFormatter.
 */
class JustFormatter extends LJustFormatter {
}

class RJustFormatter extends BaseFunction {
    public String getDescription() {
        return info("width[, fill]", "Right-justifies the attribute value in a field of the width, padded on the left.", "The justified value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return StringFormatters.pad(this, value, params, 1);
    }
}

class FindFormatter extends BaseFunction {
    public String getDescription() {
        return info("text[, start]", "Returns the 0-based position of the first occurrence of the text from the start, or -1.", "The position.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The start defaults to 0. String.indexOf treats a negative start as 0 and a start past
        // the end as no match, giving -1.
        return Integer.toString(text(value).indexOf(required(params, 0, "text"), intParam(params, 1, 0)));
    }
}

/**
 * Same as FindFormatter.
 */
class LFindFormatter extends FindFormatter {
}

class RFindFormatter extends BaseFunction {
    public String getDescription() {
        return info("text", "Returns the 0-based position of the last occurrence of the text, or -1.", "The position.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // An empty text gives the value's length.
        return Integer.toString(text(value).lastIndexOf(required(params, 0, "text")));
    }
}

class InsertFormatter extends BaseFunction {
    public String getDescription() {
        return info("index, text", "Inserts the text at the 0-based index of the attribute value.", "The new value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value);
        // The index may equal the length, which appends: "abc" at 3 with "d" gives "abcd".
        int at = StringFormatters.index(this, params, 0, "index", v.length());
        return v.substring(0, at) + required(params, 1, "text") + v.substring(at);
    }
}

class RemoveFormatter extends BaseFunction {
    public String getDescription() {
        return info("index[, count]", "Removes count characters (default all) from the 0-based index of the attribute value.", "The new value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value);
        int at = StringFormatters.index(this, params, 0, "index", v.length());
        // Without a count, the rest of the value from the index is removed.
        int count = intParam(params, 1, v.length() - at);
        if (count < 0) {
            throw new InfoException(name(), "The count must not be negative.");
        }
        // A count past the end stops at the end: "abcdef" at 2 with count 10 gives "ab".
        return v.substring(0, at) + v.substring(Math.min(v.length(), at + count));
    }
}

class ReplaceFormatter extends BaseFunction {
    public String getDescription() {
        return info("old, new", "Replaces every occurrence of old with new.", "The new value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String old = required(params, 0, "old");
        // An empty old would match between every character, so the value comes back unchanged. A
        // missing new is "", which deletes each occurrence.
        return old.isEmpty() ? text(value) : text(value).replace(old, param(params, 1, ""));
    }
}

class SubstringFormatter extends BaseFunction {
    public String getDescription() {
        return info("start[, length]", "Returns the part of the attribute value from the 0-based start, of the length (default to the end).", "The substring.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value);
        int start = StringFormatters.index(this, params, 0, "start", v.length());
        int length = intParam(params, 1, v.length() - start);
        // A length past the end is capped, and a negative length gives "": "hello" from 1 with
        // length 10 gives "ello".
        return v.substring(start, Math.max(start, Math.min(v.length(), start + length)));
    }
}

class RSubstringFormatter extends BaseFunction {
    public String getDescription() {
        return info("count[, length]", "Returns the part of the attribute value that starts count characters from its end, of the length (default to the end).", "The substring.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value);
        // The count is checked against 0..length, so the start also lies in that range: "hello"
        // with count 2 starts at 3 and gives "lo".
        int start = v.length() - StringFormatters.index(this, params, 0, "count", v.length());
        int length = intParam(params, 1, v.length() - start);
        return v.substring(start, Math.max(start, Math.min(v.length(), start + length)));
    }
}

class SplitFormatter extends BaseFunction {
    public String getDescription() {
        return info("separator, index", "Splits the attribute value at the separator and returns the part at the 1-based index, counted from the left.", "The part, or empty when there is none.");
    }

    boolean fromRight() {
        return false;
    }

    public String format(String value, String[] params) throws ConnectorException {
        String sep = required(params, 0, "separator");
        int index = integer(required(params, 1, "index"));
        if (sep.isEmpty() || index < 1) {
            throw new InfoException(name(), "The separator must not be empty and the index must be 1 or more.");
        }
        // Quoting makes the separator literal, and limit -1 keeps trailing empty parts, so "a,b,"
        // has three parts.
        String[] parts = text(value).split(Pattern.quote(sep), -1);
        // From the right, index 1 is the last part: "a,b,c" with 1 gives "c". An index beyond the
        // part count gives "".
        int i = fromRight() ? parts.length - index : index - 1;
        return i >= 0 && i < parts.length ? parts[i] : "";
    }
}

/**
 * Same as SplitFormatter, counting from the left.
 */
class LSplitFormatter extends SplitFormatter {
}

class RSplitFormatter extends SplitFormatter {
    boolean fromRight() {
        return true;
    }
}

class JoinFormatter extends BaseFunction {
    public String getDescription() {
        return info("text[, separator]", "Appends the text to the attribute value, with the separator (default none) between them.", "The joined text.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The text is parameter 0 and the separator parameter 1, but the separator goes between:
        // "a" with ("b", "-") gives "a-b".
        return text(value) + param(params, 1, "") + required(params, 0, "text");
    }
}

class TrimFormatter extends BaseFunction {
    public String getDescription() {
        return info("[chars]", "Removes white space (or the given characters) from both ends.", "The trimmed value.");
    }

    /** -1 trims the start, 1 the end, 0 both. */
    int side() {
        return 0;
    }

    public String format(String value, String[] params) {
        String v = text(value);
        // Without chars, Character.isWhitespace decides. With chars, any of them is stripped in
        // any order: chars "x-" turns "-x-ab-x" into "ab".
        String chars = param(params, 0, null);
        int start = 0;
        int end = v.length();
        if (side() <= 0) {
            while (start < end && strip(v.charAt(start), chars)) {
                start++;
            }
        }
        if (side() >= 0) {
            // Stopping at start keeps a fully stripped value from crossing over and leaves "".
            while (end > start && strip(v.charAt(end - 1), chars)) {
                end--;
            }
        }
        return v.substring(start, end);
    }

    private static boolean strip(char c, String chars) {
        return chars == null ? Character.isWhitespace(c) : chars.indexOf(c) >= 0;
    }
}

class TrimStartFormatter extends TrimFormatter {
    int side() {
        return -1;
    }
}

class TrimEndFormatter extends TrimFormatter {
    int side() {
        return 1;
    }
}

class TruncateFormatter extends BaseFunction {
    public String getDescription() {
        return info("length[, ending]", "Cuts the attribute value to the length; the ending (default none) marks a cut value and counts in the length.", "The truncated value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value);
        int length = integer(required(params, 0, "length"));
        if (length < 0) {
            throw new InfoException(name(), "The length must not be negative.");
        }
        // A value within the length comes back whole, without the ending.
        if (v.length() <= length) {
            return v;
        }
        String ending = param(params, 1, "");
        // The ending counts in the length: "abcdefgh" at 6 with "..." gives "abc...". An ending as
        // long as the length or longer is left off, and the value is simply cut.
        return ending.length() >= length ? v.substring(0, length) : v.substring(0, length - ending.length()) + ending;
    }
}

class ToLowerFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Converts the attribute value to lower case.", "The value in lower case.");
    }

    public String format(String value, String[] params) {
        // Locale.ROOT makes the result independent of the default locale, for example the Turkish
        // dotted i.
        return text(value).toLowerCase(Locale.ROOT);
    }
}

class ToUpperFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Converts the attribute value to upper case.", "The value in upper case.");
    }

    public String format(String value, String[] params) {
        return text(value).toUpperCase(Locale.ROOT);
    }
}

class ToAlphaFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Removes every character that is not a letter.", "The letters of the value.");
    }

    public String format(String value, String[] params) {
        // Working on code points keeps characters outside the Basic Multilingual Plane whole
        // rather than splitting surrogate pairs.
        return text(value).codePoints().filter(Character::isLetter)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }
}

class ToAlphaNumFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Removes every character that is not a letter or a digit.", "The letters and digits of the value.");
    }

    public String format(String value, String[] params) {
        return text(value).codePoints().filter(Character::isLetterOrDigit)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }
}

class NoWhitespaceFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Removes all white space from the attribute value.", "The value without white space.");
    }

    public String format(String value, String[] params) {
        // Here \s matches only ASCII white space, which differs from Character.isWhitespace in
        // TrimFormatter.
        return text(value).replaceAll("\\s+", "");
    }
}

class ExpandTabsFormatter extends BaseFunction {
    public String getDescription() {
        return info("[tabsize]", "Replaces each tab with spaces up to the next tab stop (default every 8 columns).", "The value without tabs.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        int size = intParam(params, 0, 8);
        StringBuilder sb = new StringBuilder();
        int column = 0;
        for (char c : text(value).toCharArray()) {
            if (c == '\t') {
                // A tab moves to the next multiple of the size: at column 3 with size 8 it adds 5
                // spaces. A size of 0 or less drops tabs.
                int n = size <= 0 ? 0 : size - column % size;
                sb.append(" ".repeat(n));
                column += n;
            } else {
                sb.append(c);
                // A line break starts the column again at 0.
                column = c == '\n' || c == '\r' ? 0 : column + 1;
            }
        }
        return sb.toString();
    }
}

class WordWrapFormatter extends BaseFunction {
    public String getDescription() {
        return info("width[, newline]", "Breaks the attribute value into lines of at most the width, between words where it can.", "The wrapped text.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        int width = integer(required(params, 0, "width"));
        if (width < 1) {
            throw new InfoException(name(), "The width must be 1 or more.");
        }
        String newline = param(params, 1, "\n");
        StringBuilder out = new StringBuilder();
        // Each input line is wrapped on its own, and the lines are joined with the newline
        // parameter. Limit -1 keeps empty lines.
        for (String line : text(value).split("\n", -1)) {
            if (out.length() > 0) {
                out.append(newline);
            }
            StringBuilder cur = new StringBuilder();
            // Trimming and splitting on runs of white space turn any spacing into single spaces.
            // An empty line gives one empty word.
            for (String word : line.trim().split("\\s+")) {
                // A word longer than the width goes out in width-sized pieces after the current
                // line is flushed: width 3 turns "abcdefg" into "abc", "def", then "g" carried on.
                while (word.length() > width) {
                    if (cur.length() > 0) {
                        out.append(cur).append(newline);
                        cur.setLength(0);
                    }
                    out.append(word, 0, width).append(newline);
                    word = word.substring(width);
                }
                // The 1 is the space that would join the word to the line.
                if (cur.length() > 0 && cur.length() + 1 + word.length() > width) {
                    out.append(cur).append(newline);
                    cur.setLength(0);
                }
                if (cur.length() > 0) {
                    cur.append(' ');
                }
                cur.append(word);
            }
            // The line's last words go out without a trailing newline.
            out.append(cur);
        }
        return out.toString();
    }
}

class EscapeCharacterFormatter extends BaseFunction {
    public String getDescription() {
        return info("chars[, escape]", "Puts the escape (default a backslash) before each of the given characters.", "The escaped value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String chars = required(params, 0, "chars");
        String escape = param(params, 1, "\\");
        StringBuilder sb = new StringBuilder();
        for (char c : text(value).toCharArray()) {
            // The escape itself is escaped only when it is listed in chars.
            if (chars.indexOf(c) >= 0) {
                sb.append(escape);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}

class MatchFormatter extends BaseFunction {
    public String getDescription() {
        return info("pattern[, group]", "Returns the first match of the regular expression (or its group), or empty when there is none.", "The matched text.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        Matcher m = StringFormatters.regex(this, required(params, 0, "pattern")).matcher(text(value));
        if (!m.find()) {
            return "";
        }
        // The group is checked only after a match, so a bad group on a value that does not match
        // gives "" rather than an error.
        int group = intParam(params, 1, 0);
        if (group < 0 || group > m.groupCount()) {
            throw new InfoException(name(), "The pattern has no group " + group + ".");
        }
        // A group that took no part in the match gives "" instead of null.
        return m.group(group) == null ? "" : m.group(group);
    }
}

/**
 * Same as MatchFormatter.
 */
class RegexFormatter extends MatchFormatter {
}

class RegexReplaceFormatter extends BaseFunction {
    public String getDescription() {
        return info("pattern, replacement", "Replaces every match of the regular expression; $1 and so on in the replacement stand for groups.", "The new value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        Pattern p = StringFormatters.regex(this, required(params, 0, "pattern"));
        try {
            // Matcher.replaceAll treats $ and \ in the replacement as special. A bad group
            // reference throws, and it is reported below.
            return p.matcher(text(value)).replaceAll(param(params, 1, ""));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new InfoException(name(), "Invalid replacement: " + e.getMessage());
        }
    }
}

class StripHtmlFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Removes HTML tags, scripts, styles and comments, and decodes the character references.", "The text of the markup.");
    }

    public String format(String value, String[] params) {
        // Scripts and styles go first together with their content, then comments, then the
        // remaining tags. (?is) lets them span lines in any case, and \1 pairs the closing tag
        // with the opening one.
        String v = text(value).replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "")
            .replaceAll("(?s)<!--.*?-->", "").replaceAll("<[^>]*>", "");
        // Decoding comes last, so an encoded "&lt;" stays as text instead of being stripped as a
        // tag.
        return EncodeFormatters.decodeHtml(v);
    }
}

/** PRINT(pattern): printf-style formatting of the value; %d, %x and %o take it as an integer, %f, %e and %g as a decimal. */
class PrintFormatter extends BaseFunction {
    /**
     * Matches one conversion: flags, width, precision, then the conversion letter or %.
     */
    private static final Pattern CONVERSION = Pattern.compile("%[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");

    public String getDescription() {
        return info("[pattern]", "Formats the attribute value with a printf-style pattern (default %s).", "The formatted value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String pattern = param(params, 0, "%s");
        Object arg = text(value);
        Matcher m = CONVERSION.matcher(pattern);
        // The first conversion that takes an argument decides its type. %% and %n take none, so
        // the scan goes past them.
        while (m.find()) {
            char c = Character.toLowerCase(m.group(1).charAt(0));
            if ("dxo".indexOf(c) >= 0) {
                try {
                    // A value with a fractional part throws ArithmeticException here.
                    arg = number(text(value)).toBigIntegerExact();
                } catch (ArithmeticException e) {
                    throw new InfoException(name(), "The pattern '" + pattern + "' does not fit the value: " + e.getMessage());
                }
            } else if ("feg".indexOf(c) >= 0) {
                arg = number(text(value));
            }
            if (c != '%' && c != 'n') {
                break;
            }
        }
        try {
            // Locale.US fixes the decimal point and the grouping separator.
            return String.format(Locale.US, pattern, arg);
        } catch (java.util.IllegalFormatException | ArithmeticException e) {
            throw new InfoException(name(), "The pattern '" + pattern + "' does not fit the value: " + e.getMessage());
        }
    }
}

class RandomTextFormatter extends BaseFunction {
    public String getDescription() {
        return info("[length][, chars]", "Returns random text of the length (default 8) from the characters (default letters and digits).", "The random text.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        int length = intParam(params, 0, 8);
        String chars = param(params, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
        // randomText needs at least one character to draw from.
        if (length < 0 || chars.isEmpty()) {
            throw new InfoException(name(), "The length must not be negative and the characters not empty.");
        }
        return StringFormatters.randomText(length, chars);
    }
}

class GuidFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns a new random GUID.", "The GUID.");
    }

    public String format(String value, String[] params) {
        // The UUID is random (version 4) in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }
}
