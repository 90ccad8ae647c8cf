package SeldaLor;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Year;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Base of the tests: each gives "true"/"false", or the parameters that follow its own (if-true,
 * then if-false) in their place.
 */
abstract class CompareFormatters extends BaseFunction {
    /** The number of the test's own parameters, before the if-true and if-false ones; one by default. */
    int operands() {
        return 1;
    }

    abstract boolean test(String value, String[] params) throws ConnectorException;

    public String format(String value, String[] params) throws ConnectorException {
        // Only the test's own parameters are required. If-true and if-false stay optional.
        for (int i = 0; i < operands(); i++) {
            required(params, i, "value");
        }
        // operands() is the index where if-true starts. For IsBetween, params low, high, iftrue,
        // iffalse choose from index 2.
        return choose(test(value, params), params, operands());
    }

    /** Compares as numbers when both sides are numbers, as text otherwise. */
    static int compare(String a, String b) {
        // Both sides go through text(). Numbers are compared trimmed and ignoring scale, so "1.0"
        // equals "1" and " 10" is above "9.5".
        a = text(a);
        b = text(b);
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            // If either side is not a number, the untrimmed texts are compared case-sensitively.
            // So "10" sorts before "9a".
            return a.compareTo(b);
        }
    }

    static boolean bool(String s) {
        try {
            // Any runtime failure reads as false.
            return PlatformUtil.toBoolean(s, false);
        } catch (RuntimeException e) {
            return false;
        }
    }
}

class EqualsFormatter extends CompareFormatters {
    public String getDescription() {
        return info("value[, iftrue][, iffalse]", "Tests whether the attribute value equals the parameter.", "true/false or iftrue/iffalse.");
    }

    boolean test(String value, String[] params) {
        // Exact, case-sensitive text equality. "1.0" does not equal "1" here, even though compare
        // gives 0.
        return text(value).equals(params[0]);
    }
}

class IsEqualFormatter extends EqualsFormatter {
}

class IfEqualFormatter extends EqualsFormatter {
}

class NotEqualsFormatter extends EqualsFormatter {
    boolean test(String value, String[] params) {
        // Only the test is negated. If-true is still returned when the values differ.
        return !super.test(value, params);
    }
}

class GreaterThanFormatter extends CompareFormatters {
    public String getDescription() {
        return info("value[, iftrue][, iffalse]", "Tests whether the attribute value is greater than the parameter (as numbers when both are numbers).", "true/false or iftrue/iffalse.");
    }

    boolean test(String value, String[] params) {
        return compare(value, params[0]) > 0;
    }
}

class IsGreaterFormatter extends GreaterThanFormatter {
}

class LessThanFormatter extends CompareFormatters {
    public String getDescription() {
        return info("value[, iftrue][, iffalse]", "Tests whether the attribute value is less than the parameter (as numbers when both are numbers).", "true/false or iftrue/iffalse.");
    }

    boolean test(String value, String[] params) {
        return compare(value, params[0]) < 0;
    }
}

class IsLessFormatter extends LessThanFormatter {
}

class IsBetweenFormatter extends CompareFormatters {
    public String getDescription() {
        return info("low, high[, iftrue][, iffalse]", "Tests whether the attribute value lies from low to high inclusive.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 2;
    }

    boolean test(String value, String[] params) {
        // Both ends are inclusive. When low is above high, nothing matches.
        return compare(value, params[0]) >= 0 && compare(value, params[1]) <= 0;
    }
}

class CompareFormatter extends BaseFunction {
    public String getDescription() {
        return info("value", "Compares the attribute value with the parameter (as numbers when both are numbers).", "-1, 0 or 1.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // signum is needed because text comparison can return any magnitude. The result is always
        // -1, 0 or 1.
        return Integer.toString(Integer.signum(CompareFormatters.compare(value, required(params, 0, "value"))));
    }
}

class OrFormatter extends CompareFormatters {
    public String getDescription() {
        return info("value", "Returns the OR of the attribute value and the parameter; each is 1/0, yes/no or true/false.", "true or false.");
    }

    boolean test(String value, String[] params) {
        return bool(value) || bool(params[0]);
    }
}

class IfTrueFormatter extends BaseFunction {
    public String getDescription() {
        return info("iftrue[, iffalse]", "Returns iftrue when the attribute value is true (1, yes or true), iffalse (default empty) otherwise.", "iftrue or iffalse.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String ifTrue = required(params, 0, "iftrue");
        // If-false defaults to the empty string.
        return CompareFormatters.bool(value) ? ifTrue : param(params, 1, "");
    }
}

class RegexMatchFormatter extends CompareFormatters {
    public String getDescription() {
        return info("pattern[, ifmatch][, ifnotmatch]", "Tests whether the regular expression matches within the attribute value.", "true/false or ifmatch/ifnotmatch.");
    }

    boolean test(String value, String[] params) throws ConnectorException {
        try {
            // find() matches anywhere, so pattern "b" matches "abc". Anchors are needed to test
            // the whole value. The pattern is compiled on every call.
            return Pattern.compile(params[0]).matcher(text(value)).find();
        } catch (PatternSyntaxException e) {
            throw new InfoException(name(), "Invalid regular expression: " + e.getMessage());
        }
    }
}

class IfMatchesFormatter extends RegexMatchFormatter {
}

class EmptyFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[ifempty][, ifnotempty]", "Tests whether the attribute is missing or empty.", "true/false or ifempty/ifnotempty.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        // Only a missing value or "" counts as empty. White space does not.
        return value == null || value.isEmpty();
    }
}

class DefFormatter extends BaseFunction {
    public String getDescription() {
        return info("default", "Returns the attribute value, or the default when the attribute is missing or empty.", "The value or the default.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String def = required(params, 0, "default");
        // Only a missing value or "" falls back to the default. "  " is kept.
        return value == null || value.isEmpty() ? def : value;
    }
}

class AllowNullFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the attribute value, or an empty string when the attribute is missing.", "The value.");
    }

    public String format(String value, String[] params) {
        return text(value);
    }
}

class StartsWithFormatter extends CompareFormatters {
    public String getDescription() {
        return info("prefix[, iftrue][, iffalse]", "Tests whether the attribute value starts with the parameter.", "true/false or iftrue/iffalse.");
    }

    boolean test(String value, String[] params) {
        return text(value).startsWith(params[0]);
    }
}

class EndsWithFormatter extends CompareFormatters {
    public String getDescription() {
        return info("suffix[, iftrue][, iffalse]", "Tests whether the attribute value ends with the parameter.", "true/false or iftrue/iffalse.");
    }

    boolean test(String value, String[] params) {
        return text(value).endsWith(params[0]);
    }
}

/** Tests every character of a non-empty value. */
abstract class CharClassFormatter extends CompareFormatters {
    abstract boolean accepts(char c);

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        // A missing or empty value is false, even though it has no rejected character.
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!accepts(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

class IsAlphaNumFormatter extends CharClassFormatter {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether all characters of the attribute value are letters or digits.", "true/false or iftrue/iffalse.");
    }

    boolean accepts(char c) {
        return Character.isLetterOrDigit(c);
    }
}

class IsAlphaNumericFormatter extends IsAlphaNumFormatter {
}

class IsDigitFormatter extends CharClassFormatter {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether all characters of the attribute value are digits.", "true/false or iftrue/iffalse.");
    }

    boolean accepts(char c) {
        return Character.isDigit(c);
    }
}

class IsSpaceFormatter extends CharClassFormatter {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether all characters of the attribute value are white space.", "true/false or iftrue/iffalse.");
    }

    boolean accepts(char c) {
        return Character.isWhitespace(c);
    }
}

/** A value is lower case when it has a cased letter and no upper-case letter. */
class IsLowerFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether the attribute value has letters and all of them are lower case.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        String v = text(value);
        // There must be a cased letter. "abc1" is lower, while "123" is neither lower nor upper.
        return !v.equals(v.toUpperCase()) && v.equals(v.toLowerCase());
    }
}

class IsUpperFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether the attribute value has letters and all of them are upper case.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        String v = text(value);
        return !v.equals(v.toLowerCase()) && v.equals(v.toUpperCase());
    }
}

class IsNumericFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether the attribute value is a number.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        try {
            // Surrounding spaces are trimmed. Forms such as "-0.5", "+2" and "1e3" are numbers,
            // while "0x10" and "NaN" are not.
            new BigDecimal(text(value).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

/** ISLEAP: the attribute value is a year, or a date whose year is taken. */
class IsLeapFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether the year (or the year of the date) in the attribute value is a leap year.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) throws ConnectorException {
        String v = text(value).trim();
        // Up to nine digits, with an optional minus, are read as the year itself, which always
        // fits an int. Any other text is parsed as a date. Year 100 is not leap and 400 is.
        int year = v.matches("-?\\d{1,9}") ? Integer.parseInt(v) : DateFormatters.parse(this, v).getYear();
        return Year.isLeap(year);
    }
}

class IsChildFormatter extends CompareFormatters {
    public String getDescription() {
        return info("directory[, iftrue][, iffalse]", "Tests whether the path in the attribute value lies inside the directory.", "true/false or iftrue/iffalse.");
    }

    boolean test(String value, String[] params) throws ConnectorException {
        try {
            // Canonical files resolve ".." and links before comparing.
            File child = new File(text(value)).getCanonicalFile();
            File dir = new File(params[0]).getCanonicalFile();
            // The walk starts at the parent, so the directory is not inside itself.
            for (File f = child.getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(dir)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new InfoException(name(), e.getMessage());
        }
    }
}
