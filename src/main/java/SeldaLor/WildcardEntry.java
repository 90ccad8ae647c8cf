package SeldaLor;

/**
 * The star of a select list over a (mapped) table: table.*.
 */
public class WildcardEntry extends AllColumns {
	/**
	 * The table qualifies the star, as in table.*.
	 */
	public WildcardEntry(QualifiedName table) {
		super(table);
	}
}
