/*
 * Formatter classes that turn an attribute value into text by arithmetic, mostly on BigDecimal.
 * Each format method gets its operands through the inherited number, intParam, param and required
 * helpers, and writes the result with toPlainString or MathFormatters.plain. Several classes are
 * empty subclasses, so one formatter answers under two class names. RandFormatter draws from the
 * one shared SecureRandom, and CountFormatter reads the whole array of attribute values.
 * ExprFormatter is a recursive-descent parser whose input and cursor live in fields, which is why
 * its format is synchronized.
 */
package SeldaLor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The math formatters. Each takes the attribute value as a number; a value or parameter that is
 * not a number gives the formatter's error.
 */
final class MathFormatters {
    /**
     * Shared by RandFormatter and RandomFormatter on every call.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holds only static members, so no instance is made.
     */
    private MathFormatters() {
    }

    static String plain(BigDecimal d) {
        return PlatformUtil.formatDecimal(d);
    }
}

class AbsFormatter extends NumericFunction {
    public String getDescription() {
        return info("", "Returns the absolute value of the numeric attribute value.", "The absolute value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return MathFormatters.plain(number(value).abs());
    }
}

class CeilingFormatter extends NumericFunction {
    public String getDescription() {
        return info("", "Returns the smallest integer not less than the attribute value.", "The ceiling of the value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // CEILING rounds toward positive infinity, so 1.2 gives 2 and -1.5 gives -1; toPlainString
        // keeps the text free of exponent notation.
        return number(value).setScale(0, RoundingMode.CEILING).toPlainString();
    }
}

class FloorFormatter extends NumericFunction {
    public String getDescription() {
        return info("", "Returns the largest integer not greater than the attribute value.", "The floor of the value.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // FLOOR rounds toward negative infinity: 1.8 gives 1 and -1.5 gives -2.
        return number(value).setScale(0, RoundingMode.FLOOR).toPlainString();
    }
}

class SqrtFormatter extends NumericFunction {
    public String getDescription() {
        return info("", "Returns the square root of the attribute value.", "The square root.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        BigDecimal d = number(value);
        // BigDecimal.sqrt throws ArithmeticException on a negative operand, so that case becomes
        // this formatter's own error first.
        if (d.signum() < 0) {
            throw new InfoException(name(), "Cannot take the square root of a negative number.");
        }
        // DECIMAL64 limits the root to 16 significant digits, so 2 gives 1.414213562373095.
        return MathFormatters.plain(d.sqrt(MathContext.DECIMAL64));
    }
}

class DecimalFormatter extends NumericFunction {
    public String getDescription() {
        return info("[places]", "Formats the attribute value with a fixed number of decimal places (default 2).", "The formatted number.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // HALF_UP with the default of 2 places turns 2.345 into 2.35 and 7 into 7.00.
        return number(value).setScale(intParam(params, 0, 2), RoundingMode.HALF_UP).toPlainString();
    }
}

class CurrencyFormatter extends NumericFunction {
    public String getDescription() {
        return info("[locale]", "Formats the attribute value as an amount of money in the locale (default en-US).", "The formatted amount.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // A new NumberFormat is made per call, so no instance is shared between threads; with
        // en-US, 1234.5 gives $1,234.50.
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(param(params, 0, "en-US")));
        return nf.format(number(value));
    }
}

class PercentageFormatter extends NumericFunction {
    public String getDescription() {
        return info("[places]", "Formats the attribute value, a fraction, as a percentage (0.25 gives 25%).", "The percentage.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // movePointRight(2) multiplies by 100 exactly before rounding: 0.256 becomes 25.6, giving
        // 26% with no places and 25.6% with one.
        BigDecimal d = number(value).movePointRight(2).setScale(intParam(params, 0, 0), RoundingMode.HALF_UP);
        return d.toPlainString() + "%";
    }
}

class MultiplyFormatter extends NumericFunction {
    public String getDescription() {
        return info("value", "Returns the attribute value multiplied by the parameter.", "The product.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return MathFormatters.plain(number(value).multiply(number(required(params, 0, "value"))));
    }
}

class ModulusFormatter extends NumericFunction {
    public String getDescription() {
        return info("divisor", "Returns the remainder of the attribute value divided by the parameter.", "The remainder.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        BigDecimal divisor = number(required(params, 0, "divisor"));
        // BigDecimal.remainder throws ArithmeticException on a zero divisor, so zero in any scale,
        // such as 0.00, is caught here by signum.
        if (divisor.signum() == 0) {
            throw new InfoException(name(), "Division by zero.");
        }
        // The remainder takes the sign of the dividend: -7 by 3 gives -1, and 7.5 by 2 gives 1.5.
        return MathFormatters.plain(number(value).remainder(divisor));
    }
}

/**
 * Adds nothing to ModulusFormatter, so both names give the same result.
 */
class MathModFormatter extends ModulusFormatter {
}

class PowFormatter extends NumericFunction {
    public String getDescription() {
        return info("exponent", "Returns the attribute value raised to the power of the parameter.", "The power.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        BigDecimal base = number(value);
        BigDecimal exponent = number(required(params, 0, "exponent"));
        // Whole, non-negative exponents up to 9999 use BigDecimal.pow rounded to 16 digits; 2.0
        // counts as whole because stripTrailingZeros leaves scale 0, so 1.5 to the 2.0 gives 2.25.
        if (exponent.signum() >= 0 && exponent.stripTrailingZeros().scale() <= 0 && exponent.compareTo(BigDecimal.valueOf(9999)) <= 0) {
            return MathFormatters.plain(base.pow(exponent.intValue(), MathContext.DECIMAL64));
        }
        // Any other exponent falls back to double arithmetic: 4 to the -1 gives 0.25, and 2 to the
        // 0.5 gives 1.4142135623730951.
        double d = Math.pow(base.doubleValue(), exponent.doubleValue());
        // A negative base with a fractional exponent gives NaN and an overflow gives Infinity;
        // BigDecimal.valueOf cannot take either, so both become this error.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new InfoException(name(), "The result of " + value + " to the power of " + exponent + " is not a number.");
        }
        return MathFormatters.plain(BigDecimal.valueOf(d));
    }
}

class MathPowFormatter extends PowFormatter {
}

class RoundFormatter extends NumericFunction {
    public String getDescription() {
        return info("[places]", "Rounds the attribute value half up to the number of decimal places (default 0).", "The rounded number.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // Defaults to 0 places; HALF_UP rounds ties away from zero, so 2.5 gives 3 and -2.5 gives
        // -3.
        return number(value).setScale(intParam(params, 0, 0), RoundingMode.HALF_UP).toPlainString();
    }
}

class MathRoundFormatter extends RoundFormatter {
}

class MathAddFormatter extends AddFormatter {
}

class MathSubFormatter extends NumericSubtract {
}

class RandFormatter extends BaseFunction {
    public String getDescription() {
        return info("[min], [max]", "Returns a random integer from min to max inclusive; with one parameter from 0 to it; with none a random number from 0 up to 1.", "The random number.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        if (params.length == 0) {
            return Double.toString(MathFormatters.RANDOM.nextDouble());
        }
        // One parameter is the maximum, with 0 as the minimum; longValue drops any fraction, so
        // 2.9 counts as 2.
        long min = params.length > 1 ? number(params[0]).longValue() : 0;
        long max = number(params[params.length > 1 ? 1 : 0]).longValue();
        if (max < min) {
            throw new InfoException(name(), "The maximum " + max + " is less than the minimum " + min + ".");
        }
        // nextDouble lies in [0, 1), so the floor of it times max - min + 1 runs from 0 to max -
        // min: for 1 and 6 the result is 1 to 6 inclusive.
        return Long.toString(min + (long) Math.floor(MathFormatters.RANDOM.nextDouble() * (max - min + 1)));
    }
}

class RandomFormatter extends RandFormatter {
}

class ToRadixFormatter extends NumericFunction {
    public String getDescription() {
        return info("[radix]", "Writes the integer attribute value in the radix (2 to 36, default 16).", "The number in that radix.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // BigInteger.toString falls back to radix 10 for a radix outside
        // Character.MIN_RADIX..MAX_RADIX, so such a radix is refused here instead.
        int radix = intParam(params, 0, 16);
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new InfoException(name(), "The radix must be from 2 to 36.");
        }
        try {
            // toBigIntegerExact throws ArithmeticException when a nonzero fraction remains, so 2.0
            // is accepted but 2.5 reaches the catch; 255 in radix 16 gives ff and -255 gives -ff.
            return number(value).toBigIntegerExact().toString(radix);
        } catch (ArithmeticException e) {
            throw new InfoException(name(), "The value '" + value + "' is not an integer.");
        }
    }
}

class ReadableSizeFormatter extends NumericFunction {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    public String getDescription() {
        return info("", "Writes a number of bytes in a readable unit, for example 1.2 MB.", "The readable size.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        double size = number(value).doubleValue();
        int unit = 0;
        // Divides by 1024 until the magnitude falls below 1024 or EB, the last unit, is reached;
        // Math.abs lets negative sizes scale too.
        while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Bytes show no decimals and larger units one, so 512 gives 512 B, 1536 gives 1.5 KB and
        // 1048576 gives 1.0 MB.
        BigDecimal shown = BigDecimal.valueOf(size).setScale(unit == 0 ? 0 : 1, RoundingMode.HALF_UP);
        return shown.toPlainString() + " " + UNITS[unit];
    }
}

class GetLengthFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the number of characters of the attribute value.", "The length.");
    }

    public String format(String value, String[] params) {
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as 2.
        return Integer.toString(text(value).length());
    }
}

class CountFormatter implements Function {
    public String getDescription() {
        return "<rsb:info title='[rss:attr | count([text])]' desc='Returns the number of values of the attribute or, with a parameter, how often the text occurs in the value.'>"
            + "<output desc='The count.'/></rsb:info>";
    }

    public String format(String[] values, String[] params) {
        // A non-empty first parameter counts occurrences in the first value only; an empty or
        // absent one falls through to counting values.
        if (params != null && params.length > 0 && params[0] != null && !params[0].isEmpty()) {
            String v = values == null || values.length == 0 || values[0] == null ? "" : values[0];
            int count = 0;
            // The search resumes after the end of each match, so matches never overlap: 'aa'
            // occurs 2 times in 'aaaa'.
            for (int i = v.indexOf(params[0]); i >= 0; i = v.indexOf(params[0], i + params[0].length())) {
                count++;
            }
            return Integer.toString(count);
        }
        // A missing array or a single null value gives 0; otherwise every entry counts, nulls
        // included, and an empty array gives 0.
        if (values == null || (values.length == 1 && values[0] == null)) {
            return "0";
        }
        return Integer.toString(values.length);
    }
}

/**
 * EXPR: evaluates the attribute value as arithmetic (+ - * / % ^ and parentheses). A parameter is
 * appended to the value first, so "[n | expr('*2')]" doubles n.
 */
class ExprFormatter extends BaseFunction {
    /**
     * The expression text and the cursor into it, read by every parse method; format resets both
     * on each call.
     */
    private String src;
    private int pos;

    public String getDescription() {
        return info("[more]", "Evaluates the attribute value (with the parameter appended) as an arithmetic expression.", "The result.");
    }

    public synchronized String format(String value, String[] params) throws ConnectorException {
        src = text(value) + param(params, 0, "");
        pos = 0;
        BigDecimal result = sum();
        // Anything other than whitespace left after the outermost sum is an error: '2 3' is
        // reported at the 3, position 3.
        skip();
        if (pos < src.length()) {
            throw error("Unexpected '" + src.charAt(pos) + "'");
        }
        return MathFormatters.plain(result);
    }

    private InfoException error(String what) {
        return new InfoException(name(), what + " at position " + (pos + 1) + " of the expression '" + src + "'.");
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(char c) {
        skip();
        if (pos < src.length() && src.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    /**
     * Lowest precedence: + and - fold left over products, so 10-3-2 gives 5.
     */
    private BigDecimal sum() throws InfoException {
        BigDecimal v = product();
        while (true) {
            if (take('+')) {
                v = v.add(product());
            } else if (take('-')) {
                v = v.subtract(product());
            } else {
                return v;
            }
        }
    }

    private BigDecimal product() throws InfoException {
        BigDecimal v = power();
        while (true) {
            // The first operator found picks the operation, and 0 means none follows; each take
            // skips whitespace before testing.
            char op = take('*') ? '*' : take('/') ? '/' : take('%') ? '%' : 0;
            if (op == 0) {
                return v;
            }
            BigDecimal r = power();
            if (op == '*') {
                v = v.multiply(r);
            } else if (r.signum() == 0) {
                throw error("Division by zero");
            } else {
                // Division is rounded to 16 significant digits because a quotient such as 1/3 has
                // no finite decimal form; 1/3 gives 0.3333333333333333.
                v = op == '/' ? v.divide(r, MathContext.DECIMAL64) : v.remainder(r);
            }
        }
    }

    private BigDecimal power() throws InfoException {
        BigDecimal base = unary();
        if (take('^')) {
            // Recursing into power for the exponent makes ^ right-associative: 2^3^2 is 2^9, or
            // 512. The base comes from unary, so -2^2 negates first and gives 4.
            BigDecimal exp = power();
            if (exp.signum() >= 0 && exp.stripTrailingZeros().scale() <= 0 && exp.intValue() <= 9999) {
                return base.pow(exp.intValue(), MathContext.DECIMAL64);
            }
            double d = Math.pow(base.doubleValue(), exp.doubleValue());
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw error("Invalid power");
            }
            return BigDecimal.valueOf(d);
        }
        return base;
    }

    private BigDecimal unary() throws InfoException {
        if (take('-')) {
            return unary().negate();
        }
        if (take('+')) {
            return unary();
        }
        if (take('(')) {
            BigDecimal v = sum();
            if (!take(')')) {
                throw error("Missing ')'");
            }
            return v;
        }
        skip();
        int start = pos;
        // Digits and dots are scanned in any order, and BigDecimal decides afterwards whether the
        // literal is valid.
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent suffix is kept only when a digit follows the e and its optional sign;
        // otherwise pos returns to the e, so '2e+' fails with an unexpected 'e'.
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            int save = pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                pos++;
            }
            int digits = pos;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
            if (pos == digits) {
                pos = save;
            }
        }
        if (start == pos) {
            // Reached when nothing is consumed, as in '2+' at the end or '2+*3' at the *.
            throw error(pos < src.length() ? "Unexpected '" + src.charAt(pos) + "'" : "Missing number");
        }
        try {
            return new BigDecimal(src.substring(start, pos));
        } catch (NumberFormatException e) {
            // Moving the cursor back to the literal's start makes the error point at it, so
            // '1.2.3' is reported from its first digit.
            pos = start;
            throw error("Invalid number");
        }
    }
}
