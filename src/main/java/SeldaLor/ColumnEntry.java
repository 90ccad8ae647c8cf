package SeldaLor;

/**
 * A column of a select list rebuilt under a (mapped) column name, keeping its name, table and alias.
 */
public class ColumnEntry extends ColumnReference {
	public ColumnEntry(QualifiedName column, String name, String alias) {
		super(column.getName(), name, null);
		setAlias(alias);
	}

	public ColumnEntry(QualifiedName column, String name, QualifiedName qualifier, String alias) {
		this(column, name, alias);
		// Set after the alias, so this qualifier replaces the null one passed by the other
		// constructor.
		setQualifier(qualifier);
	}
}
