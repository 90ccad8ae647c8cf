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
}
