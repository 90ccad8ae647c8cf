package SeldaLor;

import java.math.BigDecimal;

/**
 * Base of the formatters that work on one value: format(values, params) hands the first value
 * (null when the attribute is missing) and the parameters (never null) to format(value, params).
 * It also holds the helpers the formatters share for reading their parameters.
 */
public abstract class BaseFunction implements Function {
    private static final String[] NO_PARAMS = new String[0];

    public abstract String getDescription();

    public abstract String format(String value, String[] params) throws ConnectorException;

    public String format(String[] values, String[] params) throws ConnectorException {
        // Only the first value is used; a null or empty array gives null.
        String value = values == null || values.length == 0 ? null : values[0];
        return format(value, params == null ? NO_PARAMS : params);
    }

    /** The formatter's name as scripts write it. */
    protected String name() {
        return PlatformUtil.getName(this);
    }

    /** An rsb:info description with the given parameter list, text and output. */
    protected String info(String paramList, String desc, String output) {
        return "<rsb:info title='[rss:attr | " + name() + "(" + paramList + ")]' desc='" + desc + "'>"
            + "<output desc='" + output + "'/></rsb:info>";
    }

    /** The parameter at index, or def when it is not given. */
    protected static String param(String[] params, int index, String def) {
        // An index past the end, or a null entry, gives def.
        return params != null && params.length > index && params[index] != null ? params[index] : def;
    }

    /** The parameter at index; the formatter's error when it is not given. */
    protected String required(String[] params, int index, String what) throws InfoException {
        if (params == null || params.length <= index || params[index] == null) {
            throw new InfoException(name(), "The parameter " + what + " is required.");
        }
        return params[index];
    }

    /** The value, or "" for a missing one. */
    protected static String text(String value) {
        return value == null ? "" : value;
    }

    /** Parses a number; anything else is the formatter's error. */
    protected BigDecimal number(String s) throws InfoException {
        try {
            // A null or malformed value raises NullPointerException or NumberFormatException here,
            // and both become the formatter's error.
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            throw new InfoException(name(), "The value '" + s + "' is not a valid number.");
        }
    }

    /** Parses a whole number; anything else is the formatter's error. */
    protected int integer(String s) throws InfoException {
        try {
            // Values outside the int range also become the formatter's error.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new InfoException(name(), "The value '" + s + "' is not a valid integer.");
        }
    }

    /** The integer parameter at index, or def when it is not given. */
    protected int intParam(String[] params, int index, int def) throws InfoException {
        String p = param(params, index, null);
        // A blank parameter counts as not given, so it yields def instead of a parse error.
        return p == null || p.trim().isEmpty() ? def : integer(p);
    }

    /** A test's result: params[index] (or "true") when ok, params[index + 1] (or "false") otherwise. */
    protected static String choose(boolean ok, String[] params, int index) {
        // For example, with params {"yes","no"} and index 0 this gives "yes" when ok and "no"
        // otherwise; missing entries give "true" or "false".
        return ok ? param(params, index, "true") : param(params, index + 1, "false");
    }
}
