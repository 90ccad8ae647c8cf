package SeldaLor;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric arguments of the SQL scalar functions: parsing into a one-element array, the errors
 * for bad values, and rounding or truncating to a number of decimals (negative counts work on
 * the digits left of the point, as ROUND(1234, -2) gives 1200).
 */
public class NumberUtils {
    protected NumberUtils() {
    }

    /** Parses text into result[0]; false when it is not a number. */
    public static boolean parseDouble(String text, double[] result) {
        if (text == null) return false;
        try {
            // Whatever Double.parseDouble accepts passes, such as "1e3", "NaN" and "Infinity",
            // with surrounding whitespace ignored. result[0] is unchanged on failure, and the
            // array needs at least one element.
            result[0] = Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Parses text into result[0]; false when it is not an integer. */
    public static boolean parseInt(String text, int[] result) {
        if (text == null) return false;
        try {
            // Only an optional sign and decimal digits within int range pass, so "1.0" and
            // "3000000000" give false.
            result[0] = Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void throwNotNumeric(String function, String value) throws InfoException {
        throw ErrorFactory.create(function, "The value '{0}' is not a valid number.", value);
    }

    public static void throwNotInteger(String function, String value) throws InfoException {
        throw ErrorFactory.create(function, "The value '{0}' is not a valid integer.", value);
    }

    /** The value rounded half up to the given number of decimals. */
    public static double applyPrecision(int decimals, double value) {
        return scale(decimals, value, RoundingMode.HALF_UP);
    }

    /** The value cut toward zero to the given number of decimals. */
    public static double truncate(int decimals, double value) {
        // DOWN cuts toward zero, so -1.29 at one decimal gives -1.2.
        return scale(decimals, value, RoundingMode.DOWN);
    }

    private static double scale(int decimals, double value, RoundingMode mode) {
        // NaN and the infinities have no BigDecimal form, so they are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // valueOf works from the double's shortest decimal text, so 2.675 at 2 decimals gives
        // 2.68. A negative count works left of the point: -2 turns 1250 into 1300 with HALF_UP and
        // 1200 with DOWN.
        return BigDecimal.valueOf(value).setScale(decimals, mode).doubleValue();
    }
}
