package SeldaLor;

/**
 * A column reference, and in SET, INSERT and MERGE lists a column with the value assigned to it.
 */
public class ColumnAssignment extends Expression implements ColumnRef {
	private TranslatedExpression value;

	public ColumnAssignment(String columnName, String name, TranslatedExpression value) {
		super(name, columnName);
		this.value = value;
	}

	public String getColumnName() {
		return getQualifiedName();
	}

	/** The table name or alias the column is qualified with, or null. */
	public String getTableName() {
		// The qualifier's key is the table name or alias; an unqualified column gives null.
		return getQualifier() == null ? null : getQualifier().getKey();
	}

	@Override
	public TranslatedExpression getValueExpression() {
		return value;
	}

	/** A column's data value is its name, as a string. */
	@Override
	public DataValue getDataValue() {
		return new DataValue(DataType.STRING, getColumnName());
	}

	@Override
	protected void copyChildren() {
		super.copyChildren();
		// The value is replaced by its copy after the inherited children are copied.
		value = copy(value);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		// A plain column reference has no value, so only an assignment visits one.
		if (value != null) {
			value.accept(v);
		}
	}
}
