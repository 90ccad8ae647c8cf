package SeldaLor;

/**
 * An expression that gives a column: a table's column or the result of a function.
 */
public class ColumnExpression extends SqlExpression {
	public ColumnExpression(ColumnInfo column, SqlExpression.Constant constant) {
		// The column and its constant are both passed to SqlExpression unchanged.
		super(column, constant);
	}
}
