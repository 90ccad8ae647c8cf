package SeldaLor;

/**
 * Base of the SQL scalar functions that take all their arguments as strings, such as UPPER(x),
 * ROUND(x, n) and POWER(x, y). Used as a formatter, the attribute value is the first argument and
 * the formatter's parameters follow it.
 */
public abstract class ScalarFunction implements Function {
    public abstract String evaluate(String[] args) throws ConnectorException;

    public String format(String[] values, String[] params) throws ConnectorException {
        int n = params == null ? 0 : params.length;
        String[] args = new String[n + 1];
        // With no values the first argument is null; values after the first are not passed.
        args[0] = values == null || values.length == 0 ? null : values[0];
        if (n > 0) {
            // Value "abc" with params {"2"} gives args {"abc", "2"}.
            System.arraycopy(params, 0, args, 1, n);
        }
        return evaluate(args);
    }
}
