package SeldaLor;

/**
 * One element (or composite component) of the current segment: what the grammar says about it
 * and the value found. Lengths may be changed while the segment is reported (in startRecord);
 * the element is then checked against the changed lengths.
 */
public class ElementDescriptor {
	private final String name;
	private final String code;
	private final String path;
	private final String type;
	private final int required;
	private int minLength;
	private int length;
	private String value = "";
	private int occurs;

	ElementDescriptor(String name, String code, String path, ElementDef def) {
		this.name = name;
		this.code = code;
		this.path = path;
		this.type = def == null ? "" : def.getDataType();
		// Without a grammar, the element is optional, untyped and unbounded (length 0).
		this.required = def != null && def.isMandatory() ? 1 : 0;
		this.minLength = def == null ? 0 : def.getMinLength();
		this.length = def == null ? 0 : def.getMaxLength();
	}

	public String getName() { return name; }

	/** The reference designator: segment tag and position, e.g. BEG03 or UNH0201. */
	public String getCode() { return code; }

	/** The name with its reference, e.g. "1001 (BGM0101)". */
	public String getLabel() { return name.equals(code) ? code : name + " (" + code + ")"; }

	public String getPath() { return path; }

	/** The grammar's data type code (AN, ID, N0, R, DT, TM, ...); empty without a grammar. */
	public String getType() { return type; }

	public String getTypeName() {
		String t = type.toUpperCase();
		if (t.isEmpty()) return "";
		if (t.equals("AN")) return "Alphanumeric";
		if (t.equals("A")) return "Alphabetic";
		if (t.equals("ID")) return "Identifier";
		if (t.equals("R")) return "Decimal";
		if (t.equals("DT")) return "Date";
		if (t.equals("TM")) return "Time";
		if (t.equals("B")) return "Binary";
		// Any code starting with N counts as numeric, for example N0 and N2.
		if (t.startsWith("N")) return "Numeric";
		return t;
	}

	/** The description the grammar gives; the grammar files carry none beyond the type. */
	public String getDescription() { return getTypeName() + (length > 0 ? " " + minLength + ".." + length : ""); }

	/** The layout of dates and times; empty for other types. */
	public String getFormat() {
		String t = type.toUpperCase();
		// Length 6 gives YYMMDD; any other length, including 0, gives CCYYMMDD.
		if (t.equals("DT")) return length == 6 ? "YYMMDD" : "CCYYMMDD";
		// Lengths 0 to 4 give HHMM; longer lengths give HHMMSS.
		if (t.equals("TM")) return length <= 4 ? "HHMM" : "HHMMSS";
		return "";
	}

	/** The value a numeric element stands for when empty: zero with its implied decimals. */
	public String getDefault() {
		String t = type.toUpperCase();
		// This applies only to N followed by one digit: N2 gives "0.00" and N0 gives "0", while a
		// bare N gives an empty string.
		if (t.length() == 2 && t.charAt(0) == 'N' && Character.isDigit(t.charAt(1))) {
			int scale = t.charAt(1) - '0';
			return scale == 0 ? "0" : "0." + "0".repeat(scale);
		}
		return "";
	}

	/** 1 when the element is mandatory, else 0. */
	public int getRequired() { return required; }

	public int getMinLength() { return minLength; }

	public void setMinLength(int minLength) {
		// The minimum is checked only against a nonzero maximum; with length 0, any minimum of 0
		// or more passes.
		if (minLength < 0 || (length > 0 && minLength > length)) {
			throw new WrappedException(320, "The minimum length " + minLength + " of " + code + " must be between 0 and " + length + ".");
		}
		this.minLength = minLength;
	}

	/** The maximum length; 0 means unchecked. */
	public int getLength() { return length; }

	public void setLength(int length) {
		// 0 switches the maximum check off and is accepted whatever the minimum is.
		if (length < 0 || (length > 0 && length < minLength)) {
			throw new WrappedException(320, "The length " + length + " of " + code + " must not be below the minimum length " + minLength + ".");
		}
		this.length = length;
	}

	/** How often the element occurs in the segment: 0 when absent, more when repeated. */
	public int getOccurs() { return occurs; }

	/** The (first) value, unescaped. */
	public String getValue() { return value; }

	void addOccurrence(String value) {
		// Only the first occurrence's value is kept; repeats only raise the count.
		if (occurs == 0) this.value = value;
		occurs++;
	}
}
