package SeldaLor;

/**
 * A named item of a column or select list; it may carry a value expression (SET c = value,
 * INSERT columns with their values).
 */
public abstract class CacheEntry extends TranslatedExpression {

	/** The SQL text of the item in the default dialect. */
	public String getText() {
		return toString();
	}

	/** The item's alias, or null; named items have one. */
	public String getAlias() {
		return null;
	}

	public boolean hasAlias() {
		return false;
	}

	/** The table a column item is qualified with, or null. */
	public String getTableName() {
		return null;
	}

	/** The expression assigned to the item, or null. */
	public TranslatedExpression getValueExpression() {
		return null;
	}

	/** The item as an SQL node: its assigned value when it has one (a computed one as a select-list item), else itself. */
	public SqlNode translate() {
		TranslatedExpression v = getValueExpression();
		// An Expression or TypedLiteral already serves as a node. Any other value is wrapped in an
		// ExpressionEntry so it can stand as a select-list item.
		return v == null ? this : v instanceof Expression || v instanceof TypedLiteral ? v : new ExpressionEntry(v);
	}

	public boolean hasValue() {
		return getValueExpression() != null;
	}

	/** True when the assigned value is a NULL literal. */
	public boolean isNullValue() {
		TranslatedExpression v = getValueExpression();
		// Only a literal is asked for its data value, so a non-literal expression never counts as
		// NULL here, even one that evaluates to null.
		return v != null && v.isLiteral() && v.getDataValue().isNull();
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visit(this);
		// The visitor sees the item itself before its children.
		acceptChildren(v);
	}

	/** The item's name as the source knows it (a column's name). */
	public abstract Object getQualifiedName();

	/** The table the item is qualified with, or null. */
	public abstract QualifiedName getQualifier();

	public abstract boolean isExplicitName();
}
