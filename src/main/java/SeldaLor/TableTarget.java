package SeldaLor;

/**
 * The table a statement writes to or renames to.
 */
public class TableTarget extends QualifiedName {
	public TableTarget(QualifiedName name) {
		// Only catalog, schema, name and alias are passed on to the target.
		super(name.getCatalog(), name.getSchema(), name.getName(), name.getAlias());
	}
}
