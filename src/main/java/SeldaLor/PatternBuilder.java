/*
 * Implements the SQL REPLICATE scalar function. build only delegates to evaluate, which checks the
 * argument count, passes nulls through, parses the count and repeats the text, while
 * getDescription supplies the help markup.
 */
package SeldaLor;

/** The SQL REPLICATE function: REPLICATE(text, count) repeats the text count times. */
public class PatternBuilder extends ScalarFunction {
    public String getDescription() {
        return "<rsb:info title='REPLICATE ( string_expression , integer_expression )' desc='Repeats a string value a specified number of times.'>"
            + "<output desc='The string repeated the given number of times.'/></rsb:info>";
    }

    public String build(String[] args) throws InfoException {
        return evaluate(args);
    }

    public String evaluate(String[] args) throws InfoException {
        if (args == null || args.length != 2) {
            throw ErrorFactory.create("REPLICATE", "Two parameters are required.", new Object[0]);
        }
        // Nulls are checked before the count is parsed, so a null text or count gives null and
        // never a not-integer error.
        if (args[0] == null || args[1] == null) {
            return null;
        }
        int[] count = new int[1];
        if (!NumberUtils.parseInt(args[1], count)) {
            NumberUtils.throwNotInteger("REPLICATE", args[1]);
        }
        // A negative count gives null, as in SQL.
        return count[0] < 0 ? null : args[0].repeat(count[0]);
    }
}
