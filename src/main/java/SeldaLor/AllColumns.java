package SeldaLor;

/**
 * The star of a select list: * or table.*.
 */
public class AllColumns extends WildcardColumn {
	public AllColumns(QualifiedName table) {
		// The star fills both name arguments; table is set as qualifier.
		super("*", "*");
		setQualifier(table);
	}
}
