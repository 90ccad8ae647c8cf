package SeldaLor;

/**
 * A comparison as the parser makes it.
 */
public class ComparisonExpression extends Comparison {
	public ComparisonExpression(TranslatedExpression left, Operator operator, TranslatedExpression right) {
		super(left, operator, right);
	}

	public ComparisonExpression(TranslatedExpression left, Operator operator, String operatorName, TranslatedExpression right) {
		super(left, operator, operatorName, right);
	}

	/** The comparison with its column on the left (value op column turned round: 5 < a is a > 5); null when the left side is then no column. */
	public ComparisonExpression columnFirst() {
		if (!(getLeft() instanceof ColumnAssignment) && getRight() instanceof ColumnAssignment && SqlQuery.isValue(getLeft())) {
			return new ComparisonExpression(getRight(), getOperator().mirror(), getLeft());
		}
		return getLeft() instanceof ColumnAssignment ? this : null;
	}
}
