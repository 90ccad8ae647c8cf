/*
 * Formatters that reduce all values of an attribute to a sum, minimum, maximum, mean, median or
 * mode, plus a lookup of a value's position. The base format parses each non-null value as a
 * BigDecimal and passes the numbers, the raw values and the parameters to the subclass's compute,
 * which writes its result through plain.
 */
package SeldaLor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the formatters that work on all values of an attribute, as numbers. A missing attribute
 * has no values; a value that is not a number gives the formatter's error.
 */
abstract class ArrayFormatters extends BaseFunction {
    /**
     * A single value is treated as a one-item array, so a null value yields no numbers.
     */
    public String format(String value, String[] params) throws ConnectorException {
        return format(new String[] {value}, params);
    }

    public String format(String[] values, String[] params) throws ConnectorException {
        List<BigDecimal> numbers = new ArrayList<>();
        if (values != null) {
            for (String v : values) {
                // Null entries are skipped, not counted, so they change neither a sum nor the
                // count a mean divides by; every other entry goes through number.
                if (v != null) {
                    numbers.add(number(v));
                }
            }
        }
        // Null parameters become an empty array, so compute never receives null.
        return compute(numbers, values, params == null ? new String[0] : params);
    }

    abstract String compute(List<BigDecimal> numbers, String[] values, String[] params) throws ConnectorException;

    /**
     * Min, max, mean, median and mode call this first because they need at least one number; sum
     * does not.
     */
    void nonEmpty(List<BigDecimal> numbers) throws InfoException {
        if (numbers.isEmpty()) {
            throw new InfoException(name(), "The attribute has no values.");
        }
    }

    static String plain(BigDecimal d) {
        return PlatformUtil.formatDecimal(d);
    }
}

class ArraySumFormatter extends ArrayFormatters {
    public String getDescription() {
        return info("", "Returns the sum of all values of the attribute.", "The sum.");
    }

    /**
     * Reducing from BigDecimal.ZERO means an attribute with no numbers sums to 0 instead of
     * failing.
     */
    String compute(List<BigDecimal> numbers, String[] values, String[] params) {
        return plain(numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
    }
}

class ArrayMinFormatter extends ArrayFormatters {
    public String getDescription() {
        return info("", "Returns the smallest value of the attribute.", "The minimum.");
    }

    String compute(List<BigDecimal> numbers, String[] values, String[] params) throws ConnectorException {
        nonEmpty(numbers);
        return plain(Collections.min(numbers));
    }
}

class ArrayMaxFormatter extends ArrayFormatters {
    public String getDescription() {
        return info("", "Returns the largest value of the attribute.", "The maximum.");
    }

    String compute(List<BigDecimal> numbers, String[] values, String[] params) throws ConnectorException {
        nonEmpty(numbers);
        return plain(Collections.max(numbers));
    }
}

class ArrayAverageFormatter extends ArrayFormatters {
    public String getDescription() {
        return info("", "Returns the arithmetic mean of the values of the attribute.", "The mean.");
    }

    String compute(List<BigDecimal> numbers, String[] values, String[] params) throws ConnectorException {
        nonEmpty(numbers);
        BigDecimal sum = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // DECIMAL64 rounds to 16 digits, half-even, so a mean that does not terminate does not
        // throw; for example 1, 2, 2 gives 5/3 = 1.666666666666667.
        return plain(sum.divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL64));
    }
}

/**
 * The same mean as ArrayAverageFormatter under a second name.
 */
class ArrayMeanFormatter extends ArrayAverageFormatter {
}

class ArrayMedianFormatter extends ArrayFormatters {
    public String getDescription() {
        return info("", "Returns the median of the values of the attribute.", "The median.");
    }

    String compute(List<BigDecimal> numbers, String[] values, String[] params) throws ConnectorException {
        nonEmpty(numbers);
        List<BigDecimal> sorted = new ArrayList<>(numbers);
        Collections.sort(sorted);
        int n = sorted.size();
        // An odd count takes the middle item (3, 1, 2 sorts to 1, 2, 3 and gives 2); an even count
        // averages the two middle items (1, 2, 3, 4 gives 2.5).
        if (n % 2 == 1) {
            return plain(sorted.get(n / 2));
        }
        return plain(sorted.get(n / 2 - 1).add(sorted.get(n / 2)).divide(BigDecimal.valueOf(2), MathContext.DECIMAL64));
    }
}

class ArrayModeFormatter extends ArrayFormatters {
    public String getDescription() {
        return info("", "Returns the most frequent value of the attribute (the first one on a tie).", "The mode.");
    }

    String compute(List<BigDecimal> numbers, String[] values, String[] params) throws ConnectorException {
        nonEmpty(numbers);
        Map<BigDecimal, Integer> counts = new LinkedHashMap<>();
        for (BigDecimal d : numbers) {
            // Trailing zeros are stripped because BigDecimal equality depends on scale; this way
            // 2.0 and 2 count as one value, and the LinkedHashMap keeps first-seen order.
            counts.merge(d.stripTrailingZeros(), 1, Integer::sum);
        }
        BigDecimal best = null;
        int bestCount = 0;
        for (Map.Entry<BigDecimal, Integer> e : counts.entrySet()) {
            // Only a strictly higher count replaces best, so on a tie the value seen first wins;
            // 1, 2, 2, 1 gives 1.
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return plain(best);
    }
}

/** ARRAYFIND(value): the 1-based position of the value among the attribute's values, -1 if absent. */
class ArrayFindFormatter extends BaseFunction {
    public String getDescription() {
        return info("value", "Returns the 1-based position of the value among the values of the attribute, or -1.", "The position.");
    }

    /**
     * Compares each value with the wanted text by exact string equality, so 2 does not match 2.0;
     * it returns the first match's 1-based position, and -1 for no match or null values.
     */
    public String format(String[] values, String[] params) throws ConnectorException {
        String wanted = required(params, 0, "value");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (wanted.equals(values[i])) {
                    return Integer.toString(i + 1);
                }
            }
        }
        return "-1";
    }

    /**
     * A single value is searched as a one-item array, giving 1 or -1.
     */
    public String format(String value, String[] params) throws ConnectorException {
        return format(new String[] {value}, params);
    }
}
