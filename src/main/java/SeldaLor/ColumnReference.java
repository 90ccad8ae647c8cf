package SeldaLor;

/**
 * A column named in an expression (the parser makes these), and the column a caller names when
 * it builds a query; a SET or INSERT item is a ColumnAssignment with its value.
 */
public class ColumnReference extends ColumnAssignment {
	public ColumnReference(String columnName) {
		super(columnName, columnName, null);
	}
}
