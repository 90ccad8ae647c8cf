package SeldaLor;

/** The * of a select list, as the list readers see it: every column of the table. */
public class WildcardColumn extends Expression {
	public WildcardColumn() {
		super("*", "*");
	}
}
