package SeldaLor;

/**
 * The base of every expression node. Constant expressions evaluate to a value; expressions that
 * need a row (columns, parameters, sub-selects) refuse to evaluate.
 */
public abstract class TranslatedExpression implements SqlTranslator, SqlNode, Cloneable {

	/**
	 * Constant subclasses override this; the default refuses.
	 */
	public TypedValue evaluate() throws InfoException {
		throw new InfoException("QueryException",
				MessageFormatter.format("The expression {0} cannot be evaluated without a row.", getClass().getSimpleName()));
	}

	/** The constant value as text; the default when it is NULL. A non-constant expression fails (unchecked). */
	public String evaluate(String defaultValue) {
		TypedValue v;
		try {
			v = evaluate();
		} catch (InfoException e) {
			// Wrapped unchecked so callers without a throws clause can use it.
			throw new WrappedException(e);
		}
		String text = v == null ? null : v.asString(null);
		return text == null ? defaultValue : text;
	}

	/** The constant value, or a NULL value when the expression is not constant. */
	public DataValue getDataValue() {
		try {
			return DataValue.of(evaluate());
		} catch (InfoException e) {
			// A non-constant expression and a NULL constant both give a NULL value here.
			return new DataValue(DataType.NULL, null);
		}
	}

	/** The literal value of a literal expression, else null. */
	public LiteralValue getValue() {
		// Only subclasses that return true from isLiteral get a value.
		return isLiteral() ? getDataValue() : null;
	}

	/** The constant value of the expression (NULL when it is not constant). */
	public DataValue getConstant() {
		return getDataValue();
	}

	public boolean isLiteral() {
		return false;
	}

	public String getName() {
		return null;
	}

	public void accept(Visitor v) throws Exception {
		// Pre-order: the node is visited before its children.
		v.visit((SqlTranslator) this);
		acceptChildren(v);
	}

	protected void acceptChildren(Visitor v) throws Exception {
	}

	/** A deep copy: subclasses with child expressions copy them in copyChildren. */
	@Override
	public Object clone() {
		try {
			// super.clone is shallow; copyChildren must replace child references so the copy
			// shares none.
			TranslatedExpression copy = (TranslatedExpression) super.clone();
			copy.copyChildren();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void copyChildren() {
	}

	protected void copyFrom(TranslatedExpression src) {
	}

	static <T> T copy(T e) {
		// Null-tolerant: null in gives null out.
		return e == null ? null : (T) CacheMap.cloneItem(e);
	}

	@Override
	public String toString() {
		try {
			// Any formatting failure falls back to the class name, so toString does not throw.
			return DatabaseDialect.createDefault().formatExpression(this);
		} catch (Exception e) {
			return getClass().getSimpleName();
		}
	}
}
