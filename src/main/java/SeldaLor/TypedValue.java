package SeldaLor;

import java.math.BigDecimal;

/**
 * A value of a given DataType kept as its text form; NULL values have null text.
 */
public class TypedValue {
	private final DataType type;
	private final String text;

	public TypedValue(DataType type, String text) {
		// A null type is stored as NULL, so getType never returns null and hashCode can always
		// call type.hashCode().
		this.type = type == null ? DataType.NULL : type;
		// A NULL value drops any text it was given, so two NULL values are always equal and hash
		// alike.
		this.text = this.type == DataType.NULL ? null : text;
	}

	public DataType getType() {
		return type;
	}

	public boolean isNull() {
		return type == DataType.NULL || text == null;
	}

	public String asString(String def) {
		return isNull() ? def : text;
	}

	/**
	 * Unlike asString(def), this returns the raw text, which is null for a NULL value.
	 */
	public String asString() {
		return text;
	}

	public boolean getBoolean(boolean def) {
		if (isNull()) {
			return def;
		}
		// A number is true when it is not zero, so "0.00" is false and "-2" is true. Number text
		// that does not parse gives the default.
		if (type == DataType.NUMBER) {
			try {
				return new BigDecimal(text).signum() != 0;
			} catch (NumberFormatException e) {
				return def;
			}
		}
		// For other types only these words count. Spaces are not trimmed, so " true" gives the
		// default.
		if ("true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text)) {
			return true;
		}
		if ("false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text)) {
			return false;
		}
		return def;
	}

	public boolean asBoolean(boolean def) {
		return getBoolean(def);
	}

	public int asInt(int def) {
		if (isNull()) {
			return def;
		}
		try {
			// intValue drops the fraction and keeps only the low 32 bits, so "2.9" gives 2 and
			// values beyond the int range wrap.
			return new BigDecimal(text.trim()).intValue();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The Java object for the value: a BigDecimal for numbers, a Boolean for booleans, the text
	 * otherwise, and null for NULL.
	 */
	public Object getObject() {
		if (isNull()) {
			return null;
		}
		if (type == DataType.NUMBER) {
			try {
				return new BigDecimal(text.trim());
			} catch (NumberFormatException e) {
				// Number text that does not parse is returned as the plain text.
				return text;
			}
		}
		if (type == DataType.BOOLEAN) {
			return Boolean.valueOf(getBoolean(false));
		}
		return text;
	}

	/**
	 * The value as SQL literal text: NULL, a number or boolean as is, anything else quoted with
	 * doubled single quotes. A non-empty pattern is used with String.format for numbers.
	 */
	public String format(String pattern) {
		if (isNull()) {
			return "NULL";
		}
		if (type == DataType.NUMBER) {
			if (pattern != null && pattern.length() > 0) {
				// The pattern gets the parsed BigDecimal, e.g. "%.2f" on "3.14159" gives "3.14".
				return String.format(pattern, getObject());
			}
			return text;
		}
		if (type == DataType.BOOLEAN) {
			return getBoolean(false) ? "TRUE" : "FALSE";
		}
		// Quotes are doubled, so O'Brien becomes 'O''Brien'.
		return "'" + text.replace("'", "''") + "'";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TypedValue)) {
			return false;
		}
		TypedValue other = (TypedValue) o;
		return type == other.type && (text == null ? other.text == null : text.equals(other.text));
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + (text == null ? 0 : text.hashCode());
	}

	@Override
	public String toString() {
		return format(null);
	}
}
