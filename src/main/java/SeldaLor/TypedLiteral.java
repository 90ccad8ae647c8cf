package SeldaLor;

/**
 * A literal: a typed constant such as 'text', 12.5, TRUE or NULL.
 */
public class TypedLiteral extends TranslatedExpression {
	private DataValue value;

	public TypedLiteral(DataType type, String text) {
		this.value = new DataValue(type, text);
	}

	/** A literal of the type holding the value's text (null for a NULL). */
	public TypedLiteral(DataType type, Object value) {
		// The value's text is stored, e.g. 12.5 becomes "12.5".
		this(type, value == null ? null : String.valueOf(value));
	}

	public TypedLiteral(TypedValue value) {
		this.value = DataValue.of(value);
	}

	/**
	 * Returns the stored value directly, without evaluating.
	 */
	@Override
	public LiteralValue getValue() {
		return value;
	}

	@Override
	public DataValue getDataValue() {
		return value;
	}

	@Override
	public TypedValue evaluate() {
		// Never throws, unlike the base class.
		return value;
	}

	@Override
	public boolean isLiteral() {
		return true;
	}

	public DataType getType() {
		return value.getType();
	}

	/** The literal's text, which names things when the literal stands for a name. */
	@Override
	public String getName() {
		return value.asString(null);
	}

	/** True unless the literal is NULL. */
	public boolean hasValue() {
		return !value.isNull();
	}

	/** True when the literal has a text form. */
	public boolean hasText() {
		return value.asString(null) != null;
	}

	/** The literal's text, or null for NULL. */
	public String getText() {
		return value.asString(null);
	}

	public Object getRawValue() {
		return value.getObject();
	}

	/** The literal as SQL text. */
	public String getLiteral() {
		return value.format(null);
	}

	public String format(String pattern) {
		return value.format(pattern);
	}

	/** The literal as SQL text, written by the provider. */
	public String format(FormatProvider provider) {
		// With no provider, the plain literal form is written.
		return TokenReader.toSqlLiteral(value, provider);
	}

	public String asString(String def) {
		return value.asString(def);
	}

	public boolean asBoolean(boolean def) {
		return value.asBoolean(def);
	}
}
