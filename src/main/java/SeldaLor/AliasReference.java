package SeldaLor;

/**
 * A reference to an item of a derived table by the alias it was given there.
 */
public class AliasReference extends ColumnReference {
	public AliasReference(String alias) {
		// The alias fills both name arguments; the third is null.
		super(alias, alias, null);
		setAlias(alias);
	}
}
