package SeldaLor;

/**
 * CREATE TABLE: its parameters are the new table's columns, each a literal whose text is the
 * column's name and whose type is the column's value type.
 */
public abstract class CreateTable extends BaseElement {
	protected CreateTable(Options options) {
		super(options);
	}

	/**
	 * Each literal holds one column: the name as text, the type as the value type.
	 */
	@Override
	public abstract ExpressionList<TypedLiteral> getParameters();
}
