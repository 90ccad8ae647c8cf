package SeldaLor;

/**
 * A constant value; DEFAULT stands for the condition of a CASE's ELSE branch.
 */
public class ConstantNode extends FormulaNode {
	/**
	 * The ELSE marker is a NULL-typed constant whose text is "DEFAULT".
	 */
	public static final ConstantNode DEFAULT = new ConstantNode(new TypedValue(DataType.NULL, "DEFAULT"));

	private final TypedValue value;

	public ConstantNode(TypedValue value) {
		// The node's text is the value as a string; a null value gives the text "NULL", while
		// getValue returns null.
		super(value == null ? "NULL" : value.asString("NULL"));
		this.value = value;
	}

	public TypedValue getValue() {
		return value;
	}
}
