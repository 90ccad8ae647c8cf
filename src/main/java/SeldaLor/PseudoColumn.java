package SeldaLor;

/**
 * A column a table accepts as input (e.g. in a WHERE or an INSERT) without returning it; it is
 * never written into a SELECT list.
 */
public class PseudoColumn extends ColumnAssignment {
	public PseudoColumn(String columnName, TranslatedExpression value) {
		// Passes the column name as both of the first two arguments.
		super(columnName, columnName, value);
	}
}
