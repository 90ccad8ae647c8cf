package SeldaLor;

/**
 * An AND or OR of two conditions: the node the parser builds for them, and the one the passes
 * build when they join conditions.
 */
public class BinaryCondition extends LogicalExpression {

	public BinaryCondition(TranslatedExpression left, LogicalOperator operator, TranslatedExpression right) {
		super(left, operator, right);
	}

	public BinaryCondition(Condition left, LogicalOperator operator, Condition right) {
		// The casts throw ClassCastException for a Condition that is not a TranslatedExpression.
		super((TranslatedExpression) left, operator, (TranslatedExpression) right);
	}
}
