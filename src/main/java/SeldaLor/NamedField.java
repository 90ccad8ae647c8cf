package SeldaLor;

/**
 * One field of a projection: a select-list item and the name the field has in the result, which
 * is its alias, or the column's name for a plain column or star; other items are unnamed.
 */
public class NamedField extends ProjectionElement {
	private Expression item;

	/**
	 * item stays null until copyFrom fills it.
	 */
	protected NamedField(Options options) {
		super(options);
	}

	public NamedField(Options options, Expression item) {
		super(options);
		this.item = item;
	}

	public Expression getItem() {
		return item;
	}

	/** The field's name, or null for an unnamed field. */
	public QualifiedName getFieldName() {
		// An alias wins over the column's own name.
		if (item.hasAlias()) {
			return new QualifiedName(item.getAlias());
		}
		if (item instanceof ColumnAssignment || item instanceof AllColumns) {
			return new QualifiedName(item.getName());
		}
		return null;
	}

	/** Names the field: the item gets the name as its alias. */
	public void setFieldName(QualifiedName name) {
		// A null name clears the alias, so a plain column falls back to its own name.
		item.setAlias(name == null ? null : name.getName());
	}

	@Override
	public String getName() {
		QualifiedName n = getFieldName();
		return n == null ? null : n.getName();
	}

	@Override
	public void accept(Visitor v) throws Exception {
		// The field is visited before its item.
		v.visit(this);
		item.accept(v);
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		item = TranslatedExpression.copy(((NamedField) src).item);
	}
}
