package SeldaLor;

/**
 * The star of a select list bound to a FROM source (source.*), or unbound (*).
 */
public class StarExpression extends AllColumns {
	public StarExpression(TableSource source) {
		// A null source gives the unbound star, as the no-argument constructor does.
		super(source == null ? null : new QualifiedName(source.getAlias()));
	}

	public StarExpression() {
		super(null);
	}
}
