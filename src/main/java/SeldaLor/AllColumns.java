package SeldaLor;

/**
 * The star of a select list: * or table.*.
 */
public class AllColumns extends Expression {
	public AllColumns(QualifiedName table) {
		super("*", "*");
		setQualifier(table);
	}
}
